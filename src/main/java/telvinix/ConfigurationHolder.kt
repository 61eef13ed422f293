package telvinix

import app.input.model.CallPayload

/**
 * Configuration holder for the whiteboard tool.
 */
interface ConfigurationHolder : CallPayload<Capabilities, OptionSet>
