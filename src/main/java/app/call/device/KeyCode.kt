/*
 * Wraps an Int key code so that instances compare equal by their code.
 */
package app.call.device

 data class KeyCode constructor(val code: Int)
