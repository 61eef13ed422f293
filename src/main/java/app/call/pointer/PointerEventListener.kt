/*
 * Callbacks telling a listener when a pointer appears and stops in a call.
 */
package app.call.pointer

import app.pointer.PointerEvent
import call2.Call2

interface PointerEventListener {

    fun onPointerStarted(call: Call2, pointerEvent: PointerEvent)

    fun onPointerStopped(call: Call2, pointerEvent: PointerEvent)
}
