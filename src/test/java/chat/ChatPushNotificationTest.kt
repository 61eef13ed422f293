/*
 * Hands three chat push payloads to the SDK before any session is open. It then opens alice's
 * session, waits for the chat module to reach CONNECTED, and reads the posted notifications from
 * Robolectric's NotificationManager shadow. Two payloads are one-to-one with alice: a version 2.0
 * payload from bob, and a version 1.0 payload from carol whose message details sit in a JSON
 * string under attributes. The third payload has three participants. Exactly two notifications are
 * expected, and their texts must be the two one-to-one bodies.
 */
package chat

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.modules.core.ModuleStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.ChatSdkStandIn

/**
 * Chat push payloads handed to the SDK before alice's session is open: once the chat module is
 * connected, the one-to-one payloads (v2 from bob, v1 from carol) become chat notifications; the
 * payload with three participants is refused.
 */
@RunWith(RobolectricTestRunner::class)
class ChatPushNotificationTest {

    private val standIn = ChatSdkStandIn()

    /**
     * Starts with the user ids alice, bob and carol. dave, the sender of the third payload, is not
     * among them.
     */
    @Before
    fun setUp() = standIn.start(listOf("alice", "bob", "carol"))

    @After
    fun tearDown() = standIn.stop()

    /**
     * Builds a version 2.0 payload whose message and channel ids come from the sender, so sender
     * bob gives m-bob and c-bob. The participants are quoted into a JSON array.
     */
    private fun v2(sender: String, body: String, vararg participants: String) = """{"event":"chat_message_received",
        "event_version":"2.0","data":{"message_id":"m-$sender","sender_id":"$sender","message_body":"$body",
        "channel_id":"c-$sender","created_at":"2026-12-17T00:00:00.000Z",
        "participants":[${participants.joinToString(",") { "\"$it\"" }}]}}"""

    @Test
    fun pushPayloadsBecomeNotifications() {
        val sdk = standIn.initialize()
        sdk.handleChatNotification(v2("bob", "hi from bob", "alice", "bob"))
        sdk.handleChatNotification("""{"event":"chat_message_received","event_version":"1.0","data":{
            "attributes":"{\"message_id\":\"m-carol\",\"channel_id\":\"c-carol\",\"created_at\":\"2026-12-17T00:00:01.000Z\"}",
            "sender":"carol","body":"hi from carol","participants":["alice","carol"]}}""")
        sdk.handleChatNotification(v2("dave", "hi all", "alice", "bob", "dave"))
        val chat = standIn.openSession().getChatModuleImpl()!!
        standIn.waitFor("chat CONNECTED") { chat to ModuleStatus.CONNECTED in standIn.statuses }

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Waits for at least two notifications. If the third payload also became a notification,
        // the size assertion below fails.
        standIn.waitFor("two chat notifications") { shadowOf(manager).allNotifications.size >= 2 }
        val texts = shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertEquals(setOf("hi from bob", "hi from carol"), texts.toSet())
        assertEquals(2, texts.size)
    }
}
