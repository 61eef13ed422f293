package app.call.device

import android.view.KeyEvent

/**
 * Close to KeyEvent.Callback, except the down handler is onKeyDown2 and onKeyMultiple takes
 * repeatCount after the event.
 */
internal interface KeyEventListener {
  /**
   * Called when multiple down/up pairs of the same key have occurred in a row.
   * If non-null, you can use [KeyEvent.getCharacters] to retrieve the complete string
   * associated with the key sequence.
   * @param keyCode The code of the key that was pressed.
   *
   * @param event The [KeyEvent] object containing full information about
   * the event.
   */
  fun onKeyMultiple(keyCode: Int, event: KeyEvent, repeatCount: Int)

  /**
   * Called when a key down event has occurred. If non-null, you can
   * use [KeyEvent.getCharacters] to retrieve the complete string
   * associated with the key sequence.
   * @param keyCode The code of the key that was pressed.
   *
   * @param event The [KeyEvent] object containing full information about
   * the event.
   */
  fun onKeyDown2(keyCode: Int, event: KeyEvent)

  /**
   * Called when a key up event has occurred. If non-null, you can
   * use [KeyEvent.getCharacters] to retrieve the complete string
   * associated with the key sequence.
   * @param keyCode The code of the key that was released.
   *
   * @param event The [KeyEvent] object containing full information about
   * the event.
   */
  fun onKeyUp(keyCode: Int, event: KeyEvent)
}
