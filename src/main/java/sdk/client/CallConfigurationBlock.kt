/*
 * Config block that applies settings to a CallConfigurationBuilder.
 */
package sdk.client

import call.CallConfigurationBuilder

interface CallConfigurationBlock : ConfigBlock<CallConfigurationBuilder>
