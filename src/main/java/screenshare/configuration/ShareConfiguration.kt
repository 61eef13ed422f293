/*
 * A sealed call payload that types its capabilities as CapabilitySet and its options as
 * ScreenShareOptions.
 */
package screenshare.configuration

import app.input.model.CallPayload

sealed interface ShareConfiguration : CallPayload<CapabilitySet, ScreenShareOptions>
