package app.config

import app.rtc.WebRtcFactories
import logging.PriorityLogger
import okhttp3.OkHttpClient

abstract class Configuration private constructor(var settings: OkHttpClient) {

    var logger: PriorityLogger? = null
        set(value) {
            field = value
            // Every assignment, including null, is also passed to WebRtcFactories.
            WebRtcFactories.logger = value
        }

    /**
     * The companion is the single instance, so Configuration used as a value is this object.
     */
    companion object: Configuration(OkHttpClient())
}
