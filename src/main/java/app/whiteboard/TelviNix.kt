package app.whiteboard

import call.CallConfigurationBuilder
import sdk.client.SdkConfiguration
import telvinix.ConfigurationHolder
import telvinix.CustomWhiteboardConfiguration

/**
 * The whiteboard configuration of the call configuration chosen by the tools' call provider, or
 * the default one when the call configuration has none.
 */
fun SdkConfiguration.toTelviNix(): ConfigurationHolder =
    CallConfigurationBuilder().also(toolsConfiguration.callConfigurationProvider).build()
        .capabilitySet.whiteboard ?: CustomWhiteboardConfiguration()
