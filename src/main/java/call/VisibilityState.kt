/*
 * Tells whether the UI is foreground, picture-in-picture or background.
 */
package call

enum class VisibilityState {
    FOREGROUND,
    FOREGROUND_PICTURE_IN_PICTURE,
    BACKGROUND
}
