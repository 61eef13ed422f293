/*
 * True when the build's device name equals one fixed value.
 */
package device

import android.os.Build

val isGlass: Boolean
    get() = Build.DEVICE == "glass_v3"
