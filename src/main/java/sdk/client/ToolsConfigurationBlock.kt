/*
 * Config block applied to a ToolsConfigurationBuilder, as SdkConfigurationBuilder.tools does.
 */
package sdk.client

interface ToolsConfigurationBlock : ConfigBlock<ToolsConfiguration.ToolsConfigurationBuilder>
