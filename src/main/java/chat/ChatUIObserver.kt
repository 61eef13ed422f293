/*
 * Receives requests to open a chat screen for given ChatSettings, each with the activity as a weak
 * reference; ChatModule picks which variant to call.
 */
package chat

import androidx.appcompat.app.AppCompatActivity
import app.chat2.ChatSettings as Chat
import java.lang.ref.WeakReference

interface ChatUIObserver {
    fun showChat(chat: Chat, activity: WeakReference<AppCompatActivity>)
    fun showChatOnError(chat: Chat, activity: WeakReference<AppCompatActivity>, error: ModuleException)
    fun showChatSilently(chat: Chat, activity: WeakReference<AppCompatActivity>)

}
