/*
 * Each predicate compares the code a KeyCode carries with Android KeyEvent constants. The next and
 * confirm checks each accept more than one code, and isNavigationKey is true when any of the six
 * checks is.
 */
package utils

import android.view.KeyEvent
import app.call.device.KeyCode

/** Keys that move the focus or confirm, as the screens navigable by keys read them. */
fun isUpKey(key: KeyCode) = key.code == KeyEvent.KEYCODE_DPAD_UP
fun isDownKey(key: KeyCode) = key.code == KeyEvent.KEYCODE_DPAD_DOWN
fun isLeftKey(key: KeyCode) = key.code == KeyEvent.KEYCODE_DPAD_LEFT
fun isRightKey(key: KeyCode) = key.code == KeyEvent.KEYCODE_DPAD_RIGHT
fun isNextKey(key: KeyCode) = key.code == KeyEvent.KEYCODE_TAB || key.code == KeyEvent.KEYCODE_NAVIGATE_NEXT
fun isConfirmKey(key: KeyCode) = key.code == KeyEvent.KEYCODE_DPAD_CENTER || key.code == KeyEvent.KEYCODE_ENTER || key.code == KeyEvent.KEYCODE_NUMPAD_ENTER
/**
 * Any key outside these six groups, such as back, gives false.
 */
fun isNavigationKey(key: KeyCode) = isUpKey(key) || isDownKey(key) || isLeftKey(key) || isRightKey(key) || isNextKey(key) || isConfirmKey(key)
