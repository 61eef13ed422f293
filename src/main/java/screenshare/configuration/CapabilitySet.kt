/*
 * A sealed call-input type, so every implementation must sit in this module and package.
 */
package screenshare.configuration

import app.input.model.CallInput

sealed interface CapabilitySet : CallInput
