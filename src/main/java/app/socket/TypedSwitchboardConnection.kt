/*
 * Fixes the generic connection to chat event listeners and a chat event source.
 */
package app.socket

import call.channel.ChatEventSource
import call.channel.ChatEventListener

interface TypedSwitchboardConnection : SwitchboardConnection<ChatEventListener, ChatEventSource>
