/*
 * Declares one callback through which a ConfigurationTransformer is passed to whoever implements
 * it.
 */
package chat3

import configuration.ConfigurationTransformer

interface ChatCallback {
    fun onChatInfo(configuration: ConfigurationTransformer)
}
