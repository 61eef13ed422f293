/*
 * How video fills its view; VideoView maps each value to a WebRTC scaling type.
 */
package app.video.view

enum class ScaleType {
    FIT,
    FILL,
    BALANCED
}
