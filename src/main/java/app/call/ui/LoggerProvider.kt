/*
 * Returns the SDK configuration's logger on each call; if the configuration is null, the call
 * throws.
 */
package app.call.ui

import logging.PriorityLogger
import sdk.client.PrivatorSDK

internal object LoggerProvider: () -> PriorityLogger? {

    override fun invoke(): PriorityLogger? = PrivatorSDK.getInstance().configuration!!.logger
}
