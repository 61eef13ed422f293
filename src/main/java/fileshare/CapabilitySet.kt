package fileshare

import app.input.model.CallInput

/**
 * Basic input interface for the [CapabilitySet] details.
 */
interface CapabilitySet: CallInput
