package app.rtc

import android.os.Build

/**
 * Define the quirks of a device that may differ in functionality based on the platform it runs on
 */
object DeviceQuirks {

    /**
     * Each check runs once, on first read, under lazy's default synchronization. Build values do
     * not change while the process runs.
     */
    private val glassV3Check = lazy(GlassV3Check)
    private val vuzixCheck = lazy(VuzixCheck)
    private val realWearCheck = lazy(RealWearCheck)
    private val epsonCheck = lazy(EpsonCheck)
    private val smartGlassCheck = lazy(SmartGlassCheck)
    private val headsetCheck = lazy(HeadsetCheck)

    /**
     * Check if the device is glass v3
     *
     * @return true if the device is glass v3
     */
    val isGlassV3: Boolean
        get() = glassV3Check.value

    /**
     * Check if the device is a vuzix
     *
     * @return true if the device is a vuzix
     */
    val isVuzix: Boolean
        get() = vuzixCheck.value

    /**
     * Check if the device is a realwear
     *
     * @return true if the device is a realwear
     */
    val isRealWear: Boolean
        get() = realWearCheck.value

    /**
     * Check if the device is a epson
     *
     * @return true if the device is a epson
     */
    val isEpson: Boolean
        get() = epsonCheck.value

    /**
     * Check if the device is a smart glass
     *
     * @return true if the device is a smart glass
     */
    val isSmartGlass: Boolean
        get() = smartGlassCheck.value

    /**
     * Check function if the device is glass v3
     */
    private object GlassV3Check : () -> Boolean {
        /**
         * Both comparisons are exact and case-sensitive, so a string that differs only in case
         * does not match.
         */
        override fun invoke() = Build.MANUFACTURER == "Google" && Build.DEVICE == "glass_v3"
    }

    /**
     * Check function if the device is a vuzix
     */
    private object VuzixCheck : () -> Boolean {
        override fun invoke() = Build.MANUFACTURER == "vuzix"
    }

    /**
     * Check function if the device is a realwear
     */
    private object RealWearCheck : () -> Boolean {
        override fun invoke() = Build.MANUFACTURER == "RealWear inc."
    }

    /**
     * Check function if the device is a epson
     */
    private object EpsonCheck : () -> Boolean {
        override fun invoke() = Build.MANUFACTURER == "EPSON"
    }

    /**
     * Check function if the device is a smart glass
     */
    private object SmartGlassCheck : () -> Boolean {
        /**
         * Reads the other checks in order, evaluating their lazies, and stops at the first true
         * one.
         */
        override fun invoke() = isGlassV3 || isVuzix || isRealWear || isEpson
    }

    /**
     * Check function if the device is a wearable
     */
    private object HeadsetCheck : () -> Boolean {
        override fun invoke() = isGlassV3 || isVuzix || isEpson
    }
}
