package configuration

import app.input.model.CallInput

/**
 * Holds the call configuration of each kind of call that can be placed from the chat; null where
 * that kind of call is not offered.
 */
interface CapabilitySet : CallInput {
    val audioCallConfiguration: ConfigurationSetMapper?
    val audioUpgradableCallConfiguration: ConfigurationSetMapper?
    val audioVideoCallConfiguration: ConfigurationSetMapper?
}
