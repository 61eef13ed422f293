/*
 * Marks capability sets so they can serve as CallInput values.
 */
package telvinix

import app.input.model.CallInput

interface Capabilities : CallInput
