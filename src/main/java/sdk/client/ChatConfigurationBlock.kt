/*
 * Config block whose apply receives a ChatCallback to configure chat.
 */
package sdk.client

import chat3.ChatCallback

interface ChatConfigurationBlock : ConfigBlock<ChatCallback>
