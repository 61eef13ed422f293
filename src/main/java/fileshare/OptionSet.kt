package fileshare

import app.input.model.CallOutput

/**
 * Basic OptionSet interface for the file share input options.
 */
interface OptionSet: CallOutput
