/*
 * Output router of audio devices that can also be disposed.
 */
package audio.router

import call.audio.AudioDevice

interface DisposableOutputRouter<T: AudioDevice> : OutputRouter<T> {
    fun dispose()
}
