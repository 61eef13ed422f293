package app.config

import app.rtc.WebRtcFactories
import qj.PriorityLogger
import okhttp3.OkHttpClient

abstract class Configuration2 private constructor(var settings: OkHttpClient) {

    var logger: PriorityLogger? = null
        set(value) {
            field = value
            // Every assignment, including null, is also passed to WebRtcFactories.
            WebRtcFactories.setLogger(value)
        }

    /**
     * The companion is the single instance, so Configuration2 used as a value is this object.
     */
    companion object: Configuration2(OkHttpClient())
}
