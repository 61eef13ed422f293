package tool_configuration.call

import app.input.model.CallPayload

/**
 * Call user payload
 */
interface CallConfiguration : CallPayload<CapabilitySet, OptionSet>
