/*
 * Rates an Int color as dark when its weighted brightness is below 192.
 */
package app.ui.utils

import android.graphics.Color

object ColorUtils {
    fun Int.isDarkColor(): Boolean {
        // Pure white gives 255, so it is not dark; pure red gives 299 * 255 / 1000 = 76, so it is
        // dark.
        val darkness = (299 * Color.red(this) + 587 * Color.green(this) + 114 * Color.blue(this)) / 1000
        return darkness < 192 /* 75% */
    }
}
