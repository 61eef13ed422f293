/*
 * Carries whether the chat module is enabled and the lambdas that configure call and chat.
 * ToolsConfigurationBuilder stores these lambdas, given directly or through ConfigBlock adapters.
 * Its build substitutes defaults for any lambda that was not set, without running any of them.
 */
package sdk.client

import call.CallConfigurationBuilder
import chat3.ChatCallback
import configuration.CustomChatConfiguration
import tool_configuration.call.CustomCallConfiguration

class ToolsConfiguration(
    val enableChatModule: Boolean,
    val callConfigurationProvider: (CallConfigurationBuilder) -> Unit,
    val chatConfigurationProvider: (ChatCallback) -> Unit
) {

    class ToolsConfigurationBuilder {

        /**
         * Becomes true only through withChat, which chatConfiguration also goes through; setting a
         * call configuration leaves it unchanged.
         */
        private var chatModuleEnabled = false
        private var chatConfigurationProvider: ((ChatCallback) -> Unit)? = null
        private var callConfigurationProvider: ((CallConfigurationBuilder) -> Unit)? = null

        fun build(): ToolsConfiguration {
            return ToolsConfiguration(
                enableChatModule = chatModuleEnabled,
                callConfigurationProvider = callConfigurationProvider ?: {
                    it.setConfiguration(
                        CustomCallConfiguration()
                    )
                },
                chatConfigurationProvider = chatConfigurationProvider ?: {
                    it.onChatInfo(
                        CustomChatConfiguration()
                    )
                }
            )
        }

        fun callConfiguration(
            builder: CallConfigurationBlock
        ): ToolsConfigurationBuilder {
            return withCall { builder.apply(it) }
        }

        fun withCall(
            lambda: (CallConfigurationBuilder) -> Unit
        ): ToolsConfigurationBuilder {
            // A later call replaces an earlier lambda; calling withCall twice keeps only the
            // second.
            callConfigurationProvider = lambda
            return this
        }

        fun chatConfiguration(
            builder: ChatConfigurationBlock
        ): ToolsConfigurationBuilder {
            return withChat { builder.apply(it) }
        }


        fun withChat(
            lambda: (ChatCallback) -> Unit
        ): ToolsConfigurationBuilder {
            chatModuleEnabled = true
            chatConfigurationProvider = lambda
            return this
        }
    }
}
