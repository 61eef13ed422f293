/*
 * Identifies smart-glass hardware by comparing Build.MANUFACTURER with fixed strings, and
 * Build.DEVICE as well for Google Glass; each result is computed once, lazily.
 */
package app.call.device

import android.os.Build

internal object DeviceTypes {
  internal val isGoogleGlass: Boolean by lazy {
    Build.MANUFACTURER == "Google" && Build.DEVICE == "glass_v3"
  }

  internal val isEpson: Boolean by lazy {
    Build.MANUFACTURER == "EPSON"
  }

  internal val isRealWear: Boolean by lazy {
    Build.MANUFACTURER == "RealWear inc."
  }

  internal val isSmartGlass: Boolean by lazy {
    isGoogleGlass || isVuzix || isRealWear || isEpson
  }

  /**
   * Same set as isSmartGlass, without RealWear.
   */
  internal val isLowEndGlass: Boolean by lazy {
    isGoogleGlass || isVuzix || isEpson
  }

  internal val isVuzix: Boolean by lazy {
    Build.MANUFACTURER == "vuzix"
  }
}
