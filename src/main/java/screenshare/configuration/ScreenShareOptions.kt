/*
 * A sealed call-output type that exposes an integer mode, with every implementation in this
 * package.
 */
package screenshare.configuration

import app.input.model.CallOutput

sealed interface ScreenShareOptions : CallOutput {

    val mode: Int

}
