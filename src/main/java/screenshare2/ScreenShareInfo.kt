/*
 * Holds a screen share's width and height as private data-class properties.
 */
package screenshare2

data class ScreenShareInfo constructor(
    private val width: Int,
    private val height: Int
)
