package app.whiteboard

import call.CallConfigurationBuilder
import sdk.client.SdkConfiguration
import tool_configuration.call.CallConfiguration
import telvinix.ConfigurationHolder
import telvinix.CustomWhiteboardConfiguration

/**
 * The whiteboard configuration of the call configuration chosen by the tools' call provider, or
 * the default one when the call configuration has none.
 */
fun SdkConfiguration.toTelviNix(): ConfigurationHolder =
    callConfiguration().capabilitySet.whiteboard ?: CustomWhiteboardConfiguration()

/** The call configuration that the tools' call provider chooses; each call's model takes it. */
fun SdkConfiguration.callConfiguration(): CallConfiguration =
    CallConfigurationBuilder().also(toolsConfiguration.callConfigurationProvider).build()
