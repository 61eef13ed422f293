/*
 * Marks option sets so they can serve as CallOutput values.
 */
package telvinix

import app.input.model.CallOutput

interface OptionSet : CallOutput
