package fileshare

import app.input.model.CallPayload

/**
 * File share configuration interface.
 */
interface FileShareConfiguration : CallPayload<CapabilitySet, OptionSet>
