/*
 * Shows a chat history in a RecyclerView, turning each ChatDbMessage in dataSource.messages into a
 * row for the own user, another user, a timestamp row or a loader placeholder. Loading is shown by
 * placing a "before_loader" or "empty_loader" message into the same list: updateLoadState adds one
 * when a load starts and removes it on success. bindDataSource must run before the list is
 * queried, because dataSource is lateinit and getItemCount reads it. setTimestamp pushes the
 * last-seen time into static BaseMessageHolder state and refreshes the rows only while a
 * RecyclerView is attached.
 */
package app.chat.adapter

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.db.ChatDbMessage
import app.chat.getStringOr
import app.chat.messages.BaseMessageHolder
import app.chat.messages.BlankMessageHolder
import chat.messages.MessageHistory
import chat.messages.NetworkState
import app.chat.messages.TextMessageHolder
import app.chat.messages.TextMessageViewHolder
import resources.ChatLayouts
import ji.ChatStyles
import app.ui.utils.ContextUtils
import chat.client.SyncClient
import com.calmevo.collaboration_suite_phone_ui.chat.layout.CalmevoChatTextMessageLayout

internal class ChatMessageAdapter(private val chatClient: SyncClient) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var timestamp : Long? = null
    /**
     * Reading this before bindDataSource throws UninitializedPropertyAccessException.
     */
    lateinit var dataSource: MessageHistory

    private val tag = "PRIVATOR CHAT ADAPTER"

    private var horizontalSpacing = 0
    private var verticalSpacing = 0

    /**
     * These hold the placeholder currently in the list; the guard in updateLoadState keeps at most
     * one of them set at a time.
     */
    private var beforeLoader: ChatDbMessage? = null
    private var emptyLoader: ChatDbMessage? = null

    /**
     * Set on attach and cleared by detachRecyclerView; while it is null, setTimestamp skips the
     * refresh and no scrolling happens.
     */
    private var recyclerView: RecyclerView? = null

    init {
        // Stable ids come from getItemId, which uses message times.
        setHasStableIds(true)
    }

    /**
     * Only the extensions "jpg" and "png" map to "image"; every other value, including an unknown
     * one, maps to "text".
     */
    private fun mediaTypeFor(type: String): String {
        return when (type) {
            "jpg" -> "image"
            "png" -> "image"
            else -> "text"
        }
    }

    /**
     * Set true on the first success and never reset, so afterwards even an empty list gets a
     * before_loader rather than an empty_loader.
     */
    private var endReached = false

    private var loadState: NetworkState? = NetworkState.success

    fun bindDataSource(dataSource: MessageHistory) {
        this.dataSource = dataSource
        // Binding starts a load at once, so a placeholder row is added right away.
        updateLoadState(NetworkState.runningLoadBefore)
    }

    fun detachRecyclerView() {
        recyclerView = null
    }

    private fun isBeforeLoading(): Boolean {
        return loadState == NetworkState.runningLoadBefore
    }

    /**
     * Returns null for an out-of-range position instead of throwing.
     */
    fun getItemAt(position: Int): ChatDbMessage? {
        return if (position in 0 until dataSource.messages.size) {
            dataSource.messages[position]
        } else null
    }

    /**
     * True for an empty list, or for a list holding only timestamp and loader rows.
     */
    fun hasNoMessages() = itemCount == 0
            || dataSource.messages.none { it.isRealMessage }

    fun setTimestamp(ts: Long?) {
        // A null timestamp is ignored and keeps the previous value.
        if (ts == null) return

        timestamp = ts
        // This state is static and shared by every holder, so it changes even when no view is
        // attached.
        BaseMessageHolder.setLastSeen(ts)

        recyclerView ?: return

        notifyDataSetChanged()
    }

    fun updateLoadState(newState: NetworkState?) {
        when (newState) {
            NetworkState.runningLoadBefore -> {
                // Prevents a second placeholder while one is still in the list.
                if (emptyLoader == null && beforeLoader == null) {
                    // For example, on the first load with no messages an empty_loader is added;
                    // once endReached is true, an empty list gets a before_loader instead.
                    if (dataSource.messages.size == 0 && !endReached) {
                        emptyLoader = ChatDbMessage().apply { type = "empty_loader" }
                        val ld = emptyLoader!!
                        dataSource.messages.add(ld)
                        notifyDataSetChanged()
                    } else {
                        beforeLoader = ChatDbMessage().apply { type = "before_loader" }
                        val ld = beforeLoader!!

                        dataSource.messages.add(ld)

                        notifyDataSetChanged()
                        // The loader was appended at index itemCount - 1, so scrolling there makes
                        // it visible.
                        recyclerView?.stopScroll()
                        (recyclerView?.layoutManager as LinearLayoutManager?)?.scrollToPosition(itemCount - 1)
                    }
                }
            }
            NetworkState.success -> {
                // Remove the loader placeholder, if any
                endReached = true
                // Scans from the end and removes only the last placeholder found, then stops.
                for (i in dataSource.messages.size - 1 downTo 0) {
                    if (dataSource.messages[i].type == "before_loader"
                        || dataSource.messages[i].type == "empty_loader") {
                        dataSource.messages.removeAt(i)
                        notifyItemRemoved(i)

                        if (itemCount > 0) {
                            // Rebinds the row that was just before the removed placeholder.
                            notifyItemChanged(i - 1)
                        }

                        break
                    }
                }

                // Clearing both lets the next runningLoadBefore add a placeholder again; any other
                // NetworkState value does nothing.
                emptyLoader = null
                beforeLoader = null
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSource.messages.size
    }

    override fun getItemId(position: Int): Long {
        // The last position always gets -1.
        if (position < itemCount - 1)
            return getItemAt(position)?.let {
                // A createdAt of null or -1 falls back to the sort time; for example, createdAt =
                // -1 with serverTime = 1000 gives id 1000.
                if (it.createdAt == null || it.createdAt == -1L) {
                    it.getSortTime()
                } else
                    it.createdAt!!
            } ?: -1L
        else
            return -1L
    }

    override fun getItemViewType(position: Int): Int {
        // While loadState is runningLoadBefore, the last row is forced to the loader type whatever
        // its message is.
        if (isBeforeLoading() && position == itemCount - 1) {
            return BeforeLoader
        }

        // An out-of-range position is treated as the own user's row.
        val message = getItemAt(position) ?: return MyOwnUser
        when (message.type) {
            "timestamp" -> {
                return NewMessages
            }
            "before_loader" -> {
                return BeforeLoader
            }
            "empty_loader" -> {
                return EmptyLoader
            }
        }

        // Throws if the client has no id; a row is the own user's when its sid equals the client
        // id.
        val userType = if (message.sid == chatClient.id!!) {
            MyOwnUser
        } else {
            OtherUser
        }

        // A missing or empty "extension" in the message JSON returns the user type directly.
        val extension = message.getJsonObject().getStringOr("extension", "").ifEmpty { null } ?: return userType

        return when (mediaTypeFor(extension)) {
            "image" -> userType
            "text" -> userType
            else -> userType
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // Spacings are stored in pixels, converted from 16 dp and 4 dp with the RecyclerView's
        // context.
        horizontalSpacing = with(ContextUtils) { recyclerView.context!!.dpToPx(16f) }
        verticalSpacing = with(ContextUtils) { recyclerView.context!!.dpToPx(4f) }
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TextMessageHolder -> {
                // getItemAt may pass null here if the position is out of range.
                holder.bindCommon(getItemAt(position))
            }

            is BlankMessageHolder -> { }
            is TextMessageViewHolder -> {
                holder.bindMessage(getItemAt(position))
            }
        }
    }

    /**
     * Own and other rows differ only in the theme style that wraps the context; an unknown view
     * type throws IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            MyOwnUser -> {
                val theme = ContextThemeWrapper(
                    parent.context!!,
                    ChatStyles.styleOwn
                )
                TextMessageHolder(chatClient, CalmevoChatTextMessageLayout(theme))
            }
            OtherUser -> {
                val theme = ContextThemeWrapper(
                    parent.context!!,
                    ChatStyles.styleOther
                )
                TextMessageHolder(chatClient, CalmevoChatTextMessageLayout(theme))
            }
            BeforeLoader -> {
                val view = LayoutInflater.from(parent.context!!).inflate(ChatLayouts.beforeLoaderItem, parent, false)
                BlankMessageHolder(view)
            }
            EmptyLoader -> {
                val view = LayoutInflater.from(parent.context!!).inflate(ChatLayouts.emptyLoaderItem, parent, false)
                BlankMessageHolder(view)
            }
            NewMessages -> {
                val view = LayoutInflater.from(parent.context!!).inflate(ChatLayouts.messageItem, parent, false)
                TextMessageViewHolder(view)
            }
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    companion object {
        /**
         * These values are the view types shared by getItemViewType and onCreateViewHolder, so
         * both must use the same numbers.
         */
        private const val NewMessages = 0
        private const val MyOwnUser = 1
        private const val OtherUser = 2
        private const val BeforeLoader = 3
        private const val EmptyLoader = 4
    }
}
