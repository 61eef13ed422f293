package app.whiteboard

import telvinix.ConfigurationHolder
import telvinix.CustomWhiteboardConfiguration

/**
 * Holds the whiteboard configuration that the SDK was initialized with.
 */
object TelviNixHolder {

    /** The whiteboard configuration in use; the default one until the SDK sets another. */
    var config: ConfigurationHolder = CustomWhiteboardConfiguration()
        private set

    fun setConfig(config: ConfigurationHolder) {
        this.config = config
    }
}
