package app.ui.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import androidx.annotation.StyleRes
import androidx.annotation.StyleableRes
import androidx.fragment.app.FragmentActivity

object ContextUtils {

    //context extensions
    private val dpCache = HashMap<Float, Int>()
    private val dpCacheAlt = HashMap<Float, Int>()

    /**
     * Return a dimension value in pixels from a given dp value
     * The conversion is taken from [DisplayMetrics.densityDpi]
     *
     * @param dp The dimension in dp
     * @return The dimension in px
     */
    fun Context.dpToPx(dp: Float): Int = dpCache[dp] ?: run {
        // Cache is keyed by dp alone, so the first density seen is reused. For example, 480 dpi /
        // 160 × 10 dp = 30 px, and toInt truncates.
        val displayMetrics = resources.displayMetrics
        (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * dp).toInt().also { dpToInt ->
            dpCache[dp] = dpToInt
        }
    }

    /**
     * [dpToPx] for callers that pass the context as an argument.
     */
    @JvmName("dpToPxOf")
    fun dpToPx(context: Context, dp: Float): Int = context.dpToPx(dp)

    /**
     * Try to get the container Activity
     *
     * @return Activity if applicable, otherwise null
     */
    fun <T : Activity> Context.getActivity(): T? {
        // Unwraps ContextWrapper chains recursively. The cast to T is unchecked, so a wrong T
        // fails only where the result is used.
        return when (this) {
            is FragmentActivity -> this as T
            is Activity -> this as T
            is ContextWrapper -> baseContext.getActivity()
            else -> null
        }
    }

    /**
     * [getActivity] for callers that pass the context as an argument.
     */
    @JvmName("activityOf")
    fun getActivity(context: Context): Activity? = context.getActivity()

    /**
     * [realDisplaySize] for callers that pass the context as an argument.
     */
    @JvmName("realDisplaySizeOf")
    fun getRealDisplaySize(context: Context): Point = context.realDisplaySize

    /**
     * @return instance of a point containing real screen size in pixels
     */
    val Context.realDisplaySize: Point
        get() {
            // From R on, the display comes from the hosting Activity. Without one, the display is
            // null and the Point stays 0,0.
            val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                getActivity<Activity>()?.display
            else
                (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            return Point().let {
                display?.getRealSize(it)
                it
            }
        }

    fun Context.getStyledResourceId(
        @StyleRes theme: Int,
        styleable: IntArray,
        @StyleableRes styleAttribute: Int
    ): Int {
        val typedArray = this.obtainStyledAttributes(theme, styleable)
        val res =
            if (typedArray.hasValue(styleAttribute)) typedArray.getResourceId(styleAttribute, 0) else 0
        // The array must be recycled after reading. Res is 0 when the attribute is absent.
        typedArray.recycle()
        return res

    }

    fun Context.restartApp() {
        // The !! throws when the package has no launch intent.
        startActivity(
            Intent.makeRestartActivityTask(
                packageManager.getLaunchIntentForPackage(
                    packageName
                )!!.component
            )
        )
    }

    fun Context.isZenModeOn(): Boolean {
        try {
            // A missing setting throws, and that case is reported as not in zen mode.
            val m = Settings.Global.getInt(contentResolver, "zen_mode");
            return m == 1 /*Settings.Global.ZEN_MODE_IMPORTANT_INTERRUPTIONS*/ || m == 2 /*Settings.Global.ZEN_MODE_NO_INTERRUPTIONS*/;
        } catch (e: Exception) {
            return false;
        }
    }

    /**
     * @return true when no display is in [Display.STATE_ON]
     */
    fun Context.areAllDisplaysOn(): Boolean {
        for (display in (this.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays) {
            if (display.state == Display.STATE_ON) return false
        }
        return true
    }

    val Context.isSilentMode: Boolean
        get() {
            val mAudio = (this.getSystemService(Context.AUDIO_SERVICE) as AudioManager?)
            // A null AudioManager yields false.
            return mAudio?.ringerMode == AudioManager.RINGER_MODE_SILENT
        }

    fun Context.wakeUpScreen() {
        // Continues only when no display is in STATE_ON.
        if (!this.areAllDisplaysOn()) return
        val pm = (applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // The wake lock releases itself after 3000 ms and is tagged with the runtime class name.
        pm.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            this::class.java.name
        ).acquire(3000)
    }
}
