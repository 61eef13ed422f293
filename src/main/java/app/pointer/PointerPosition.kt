/*
 * Holds a pointer location as a horizontal and a vertical percentage.
 */
package app.pointer

data class PointerPosition(val horizontalPercent: Float, val verticalPercent: Float)
