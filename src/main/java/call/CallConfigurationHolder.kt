package call

import tool_configuration.call.CallConfiguration

/**
 * Exposes the configuration (capabilities and options) a call was started with.
 */
interface CallConfigurationHolder {

    val callConfiguration: CallConfiguration
}
