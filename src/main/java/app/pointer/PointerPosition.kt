package app.pointer

/**
 * The pointer position is given as percentages rather than pixels.
 */
internal data class PointerPosition(val horizontalPercent: Float, val verticalPercent: Float)
