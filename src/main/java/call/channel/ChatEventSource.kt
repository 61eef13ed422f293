/*
 * Combines an ObservableSwitchboard of ChatEventListener with the ChatEventListener callbacks
 * themselves.
 */
package call.channel

import app.socket.ObservableSwitchboard

interface ChatEventSource : ObservableSwitchboard<ChatEventListener>, ChatEventListener
