/*
 * Supplies a null clip path as the default for any receiver.
 */
package app.support

import android.graphics.Path

internal object ClipPathDefault : (Any) -> Path? {
    override fun invoke(v: Any): Path? = null
}
