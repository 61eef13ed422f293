package call

import tool_configuration.call.CallConfiguration
import tool_configuration.call.CustomCallConfiguration

/**
 * Receives the call configuration that ToolsConfiguration's call provider chooses. Until the
 * provider sets one, [build] gives a default CustomCallConfiguration.
 */
class CallConfigurationBuilder {

    private var configuration: CallConfiguration = CustomCallConfiguration()

    /**
     * Replaces any configuration set before, so the last one wins.
     */
    fun setConfiguration(configuration: CallConfiguration) {
        this.configuration = configuration
    }

    fun build(): CallConfiguration = configuration
}
