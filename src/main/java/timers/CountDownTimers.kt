package timers

import android.os.CountDownTimer
import app.support.CachedPropertyDelegate

private val tagDelegate = CachedPropertyDelegate { _: CountDownTimer -> null as Any? }

/**
 * A value the starter of this timer keeps with it, e.g. what the timer was started for.
 */
var CountDownTimer.tag: Any? by tagDelegate
