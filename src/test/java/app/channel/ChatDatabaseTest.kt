/*
 * Exercises the chat database's DAOs and MessageRepository in the same way the channel and message
 * code does, with every query run on the single io thread. joinChannel creates a channel row, or
 * reuses the existing one, keyed by its participants joined with #, and links each participant to
 * it. The save helper blocks until MessageRepository's completion callback runs. The tests cover a
 * pending sent message confirmed by its ack, incoming batches and read positions, rejoining a
 * channel, deleting a channel together with its messages and members, and an edit that keeps the
 * message's row.
 */
package app.channel

import app.chat.db.ChatChannelKey
import app.chat.db.ChatDbChannel
import app.chat.db.ChatDbMessage
import app.chat.db.ChatDbUser
import app.chat.db.MessageKey
import app.chat.model.Message
import app.io.thread.IoDispatcher
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The chat database (Room's PrivatorChatDatabase_Impl and its DAOs) used the way the channel and
 * message repositories use it. Room refuses queries on the main thread, so they run on [io].
 */
@RunWith(RobolectricTestRunner::class)
class ChatDatabaseTest {

    private val io = Executors.newSingleThreadExecutor()
    private lateinit var db: PrivatorChatDatabase

    /**
     * Waits up to 10 s for the block; an exception thrown in the block reaches the test through
     * get.
     */
    private fun <T> onIo(block: () -> T): T = io.submit(block).get(10, TimeUnit.SECONDS)

    @Before
    fun setUp() {
        ContextRetainer().create(RuntimeEnvironment.getApplication())
        db = PrivatorChatDatabase.getDatabase(ContextRetainer.context)
        // Each test starts with no rows.
        onIo { db.clearAllTables() }
    }

    @After
    fun tearDown() {
        // Only the io thread is stopped here; the database is not closed.
        io.shutdownNow()
    }

    /** Stores a channel row and its members as ChannelRepository.getLatestTimestamp does. */
    private fun joinChannel(key: String, serverId: String): ChatDbChannel = onIo {
        // Reusing a stored row keeps its id, so the messages saved under that id survive a rejoin.
        val stored = db.getConversationDao().getConversationById(key)
        // A new row gets serverId before it is saved, and its id is the value that
        // saveConversation returns.
        val channel = stored ?: ChatDbChannel(key, false, "").also {
            it.serverId = serverId
            it.id = db.getConversationDao().saveConversation(it)
        }
        // An existing row is written back as stored, so the serverId argument is not applied to
        // it.
        if (stored != null) db.getConversationDao().updateConversation(stored)
        // Each #-separated alias becomes a participant linked to this channel's id. For example,
        // bob#alice gives two links, one for bob and one for alice.
        key.split("#").forEach {
            db.getUserDao().insertParticipant(ChatDbUser(it))
            // channel.id is set in both branches: it comes from the reused row or from
            // saveConversation.
            db.getUserDao().insertChannel(ChatChannelKey(it, channel.id!!))
        }
        channel
    }

    /**
     * saveMessage reports completion through a callback; the latch turns that into a blocking call
     * and fails the test after 10 s.
     */
    private fun MessageRepository.save(message: ChatDbMessage) {
        val stored = CountDownLatch(1)
        saveMessage(message) { stored.countDown() }
        assertTrue(stored.await(10, TimeUnit.SECONDS))
    }

    private fun serverMessage(id: String, sender: String, body: String, createdAt: String, attributes: String) =
        ChatDbMessage(Message(id, "ch-1", sender, body, createdAt, attributes = attributes))

    @Test
    fun sentMessageIsStoredPendingThenConfirmedAndIncomingOnesAreRead() {
        // Uses the key order bob#alice; later lookups must use exactly this key.
        val channel = joinChannel("bob#alice", "ch-1")
        val repository = MessageRepository("alice", db.getMessageDao(), null)

        // ChatController.sendTextMessage: a pending row keyed by its local insertion time.
        val attributes = JSONObject().put("pending_insertion_alice", 1000L).toString()
        // No messageId is set. The pending_insertion_alice attribute holding 1000 matches the
        // row's serverTime of 1000.
        repository.save(ChatDbMessage().apply {
            author = "hi bob"; serverTime = 1000L; type = "text"; sortIndex = channel.id!!; sid = "alice"; json = attributes
        })
        // The ack carries the same attributes: it confirms the pending row instead of adding one.
        val ack = serverMessage("m1", "alice", "hi bob", "2024-01-01T10:00:00.000Z", attributes).apply { sortIndex = channel.id!! }
        // Because the attributes match, saving the ack updates the pending row instead of adding a
        // second one.
        repository.save(ack)
        // A message from bob arrives.
        val incoming = serverMessage("m2", "bob", "hello", "2024-01-01T10:01:00.000Z", "{}").apply { sortIndex = channel.id!! }
        val batch = CountDownLatch(1)
        // The batch save is started from the io thread, and the latch waits for its callback.
        onIo { repository.saveMessages(listOf(incoming)) { batch.countDown() } }
        assertTrue(batch.await(10, TimeUnit.SECONDS))

        onIo {
            // Long.MAX_VALUE as the upper bound with a limit of 10 returns both rows. m2, the
            // later message, comes first.
            val rows = db.getMessageDao().getMessagesInRange(channel.id!!, Long.MAX_VALUE, 10)
            assertEquals(listOf("m2", "m1"), rows.map { it.messageId })
            val sent = rows[1]
            // The confirmed row takes its timestamp and createdAt from the ack, but keeps the
            // pending row's serverTime of 1000.
            assertEquals(ack.timestamp, sent.timestamp)
            assertEquals(1000L, sent.serverTime)
            assertEquals(ack.createdAt, sent.createdAt)
            assertEquals("hi bob", sent.author)
            assertEquals("hello", db.getMessageDao().getMessageById("m2")!!.author)
            // Filters by sender within the channel, so only bob's m2 matches.
            assertEquals(listOf("m2"), db.getMessageDao().getMessagesByAuthor(channel.id!!, "bob").map { it.messageId })

            val stored = db.getConversationDao().getConversationById("bob#alice")!!
            assertEquals("ch-1", stored.serverId)
            // Only one channel row exists, the one created by joinChannel.
            assertEquals(listOf(channel.id), db.getConversationDao().getAllConversations().map { it.id })
            assertEquals(setOf("alice", "bob"), db.getUserDao().getChannelsByRef(channel.id!!).map { it.userAlias }.toSet())

            // Read position (ChatController.markMessageConsumed / updateLastReadMessage).
            db.getAttachmentDao().insertThread(MessageKey("ch-1", "bob", "m1"))
            db.getAttachmentDao().insertThread(MessageKey("ch-1", "bob", "m2"))
            // A second insert for the same user and channel leaves m2 as bob's position. alice has
            // no position, so her lookup returns null.
            assertEquals("m2", db.getAttachmentDao().getThreadByKey("bob", "ch-1")!!.messageSid)
            assertNull(db.getAttachmentDao().getThreadByKey("alice", "ch-1"))
        }
    }

    @Test
    fun joiningAgainKeepsMessagesAndOtherChannelsMembers() {
        val first = joinChannel("alice#bob", "ch-1")
        val second = joinChannel("alice#carol", "ch-2")
        // This repository is built only to save m1 into the first channel.
        MessageRepository("alice", db.getMessageDao(), null)
            .save(serverMessage("m1", "bob", "hi", "2024-01-01T10:00:00.000Z", "{}").apply { sortIndex = first.id!! })

        // Rejoining finds the stored row, so first.id and m1 stay as they were. The second
        // channel's links to alice and carol must also stay.
        joinChannel("alice#bob", "ch-1")

        onIo {
            assertEquals(listOf("m1"), db.getMessageDao().getMessagesInRange(first.id!!, Long.MAX_VALUE, 10).map { it.messageId })
            assertEquals(setOf("alice", "carol"), db.getUserDao().getChannelsByRef(second.id!!).map { it.userAlias }.toSet())
        }
    }

    @Test
    fun deletingChannelDropsItsMessagesAndMembers() {
        val channel = joinChannel("alice#bob", "ch-1")
        MessageRepository("alice", db.getMessageDao(), null)
            .save(serverMessage("m1", "bob", "hi", "2024-01-01T10:00:00.000Z", "{}").apply { sortIndex = channel.id!! })

        onIo {
            // Deleting only the channel row must also leave no messages and no member links for
            // its id.
            db.getConversationDao().deleteConversation(channel)
            assertTrue(db.getMessageDao().getMessagesInRange(channel.id!!, Long.MAX_VALUE, 10).isEmpty())
            assertTrue(db.getUserDao().getChannelsByRef(channel.id!!).isEmpty())
        }
    }

    @Test
    fun updatedMessageKeepsItsRowId() {
        val channel = joinChannel("alice#bob", "ch-1")
        val repository = MessageRepository("alice", db.getMessageDao(), null)
        val first = serverMessage("m1", "bob", "hi", "2024-01-01T10:00:00.000Z", "{}").apply { sortIndex = channel.id!! }
        repository.save(first)
        // Same messageId m1 with a new body, so this save must update the first row.
        val edited = serverMessage("m1", "bob", "hi!", "2024-01-01T10:00:00.000Z", "{}").apply { sortIndex = channel.id!! }
        repository.save(edited)

        // Both objects carry the same timestamp after saving, and deleteMessageById takes that
        // timestamp as its key.
        assertEquals(first.timestamp, edited.timestamp)
        val deleted = CountDownLatch(1)
        repository.deleteMessageById(edited.timestamp!!)
        // deleteMessageById has no callback. The latch trips when a task posted to IoDispatcher
        // after the delete has run, and the check below relies on the delete having been queued
        // ahead of that task.
        IoDispatcher.postToIo { deleted.countDown() }
        assertTrue(deleted.await(10, TimeUnit.SECONDS))
        onIo { assertNull(db.getMessageDao().getMessageById("m1")) }
    }
}
