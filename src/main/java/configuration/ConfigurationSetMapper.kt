/*
 * Names the CallPayload typed by ChatConfigurationSet and tool_configuration.call.OptionSet.
 */
package configuration

import app.input.model.CallPayload
import tool_configuration.call.OptionSet

interface ConfigurationSetMapper : CallPayload<ChatConfigurationSet, OptionSet>
