/*
 * Reads and writes chat messages in one table through Room, each call running synchronously on the
 * calling thread. Every read builds a pooled statement, binds its arguments and hands it to the
 * private query helper, which maps rows to messages and releases the statement. Writes share a
 * single binder, so both insert flavours store the same twelve columns in the same order. The
 * flavours differ only in conflict handling: one replaces a conflicting row and the other aborts.
 * Deletion reuses one prepared statement across calls.
 */
package app.channel;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.chat.db.ChatDbMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room's implementation of {@link MessageDao} on the `message` table of
 * {@code PrivatorChatDatabase}. Columns: `id` is the row id ({@code timestamp}),
 * `message_server_id` the server id ({@code messageId}), `message_body` the text ({@code author}),
 * `author` the sender ({@code sid}), `timestamp` the creation time ({@code createdAt}),
 * `deleted_at` {@code deliveredAt}, `has_media` {@code pending}, `attributes` {@code json},
 * `channel_ref` the channel row ({@code sortIndex}) and `insertion_timestamp` the local send time
 * ({@code serverTime}).
 */
public final class MessageDaoImpl implements MessageDao {
    /**
     * Twelve columns and twelve placeholders; bindMessage fills them by position, so adding or
     * reordering a column means changing both together.
     */
    private static final String COLUMNS = "(`id`,`message_server_id`,`type`,`message_body`,`has_media`,`timestamp`,`updated_at`,`deleted_at`,`author`,`attributes`,`channel_ref`,`insertion_timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

    private final RoomDatabase __db;

    /**
     * Used by insertMessage; a row with a conflicting key is replaced by the new message.
     */
    private final EntityInsertionAdapter<ChatDbMessage> __insertionAdapterOfChatDbMessage;

    /**
     * Used by insertAndGetId; a conflicting key makes the insert fail and throw instead of
     * overwriting.
     */
    private final EntityInsertionAdapter<ChatDbMessage> __insertionAdapterOfChatDbMessage_1;

    /**
     * A statement Room compiles once and hands out again after each release, used only by
     * deleteMessage.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteMessage;

    public MessageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfChatDbMessage = new EntityInsertionAdapter<ChatDbMessage>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `message` " + COLUMNS;
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatDbMessage value) {
                // Binding is shared with the aborting adapter, so both write identical values.
                bindMessage(stmt, value);
            }
        };
        this.__insertionAdapterOfChatDbMessage_1 = new EntityInsertionAdapter<ChatDbMessage>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `message` " + COLUMNS;
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatDbMessage value) {
                bindMessage(stmt, value);
            }
        };
        this.__preparedStmtOfDeleteMessage = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE from message WHERE id = ?";
            }
        };
    }

    @Override
    public ChatDbMessage[] getMessagesByAuthor(long channelRef, String author) {
        // Rows come back in ascending id order, oldest row first.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE channel_ref=? AND author=? ORDER BY id", 2);
        _statement.bindLong(1, channelRef);
        // A null author is bound as SQL NULL rather than passed to bindString.
        if (author == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, author);
        }
        // The list from query is copied into an array; an empty result gives a zero-length array.
        return query(_statement).toArray(new ChatDbMessage[0]);
    }

    @Override
    public ChatDbMessage getLatestMessage(long channelRef) {
        // Descending id with limit 1 picks the row with the highest id in the channel.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE channel_ref=? ORDER BY id DESC LIMIT 1", 1);
        _statement.bindLong(1, channelRef);
        final List<ChatDbMessage> _result = query(_statement);
        // An empty channel returns null rather than throwing.
        return _result.isEmpty() ? null : _result.get(0);
    }

    @Override
    public ChatDbMessage getMessageByTimestamp(long tstamp, long channelRef) {
        // Several rows can share an insertion time; the one with the highest id wins.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE insertion_timestamp=? AND channel_ref=? ORDER BY id DESC LIMIT 1", 2);
        _statement.bindLong(1, tstamp);
        _statement.bindLong(2, channelRef);
        final List<ChatDbMessage> _result = query(_statement);
        return _result.isEmpty() ? null : _result.get(0);
    }

    @Override
    public ChatDbMessage getMessageById(String messageId) {
        // No ordering is given, so if several rows share a server id the row returned is whichever
        // SQLite yields first.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE message_server_id=?", 1);
        if (messageId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, messageId);
        }
        final List<ChatDbMessage> _result = query(_statement);
        return _result.isEmpty() ? null : _result.get(0);
    }

    @Override
    public List<ChatDbMessage> getMessagesInRange(long channelRef, long timestamp, int limit) {
        // Pages backwards: only rows strictly older than timestamp are returned, newest id first,
        // at most limit rows. With timestamps 100, 200 and 300, timestamp 300 and limit 1, only
        // the row at 200 comes back.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE channel_ref=? AND timestamp < ? ORDER BY id DESC LIMIT ?", 3);
        _statement.bindLong(1, channelRef);
        _statement.bindLong(2, timestamp);
        _statement.bindLong(3, limit);
        return query(_statement);
    }

    @Override
    public void insertMessage(ChatDbMessage message) {
        // Same transaction pattern as every write here: begin, write, mark successful, end, so a
        // thrown insert is rolled back.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfChatDbMessage.insert(message);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long insertAndGetId(ChatDbMessage message) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the new row id; on a key conflict the abort strategy throws, and the
            // transaction is rolled back by endTransaction.
            final long _result = __insertionAdapterOfChatDbMessage_1.insertAndReturnId(message);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<ChatDbMessage> getMessagesSince(long channelRef, long timestamp) {
        // Inclusive lower bound with no limit: with timestamps 100, 200 and 300 and timestamp 200,
        // the rows at 200 and 300 are returned, ordered by id descending rather than by timestamp.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE channel_ref=? AND timestamp >= ? ORDER BY id DESC", 2);
        _statement.bindLong(1, channelRef);
        _statement.bindLong(2, timestamp);
        return query(_statement);
    }

    @Override
    public void deleteMessage(long id) {
        __db.assertNotSuspendingTransaction();
        // The shared statement must go back through release, which the finally block does even
        // when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessage.acquire();
        _stmt.bindLong(1, id);
        __db.beginTransaction();
        try {
            // Deleting an id that does not exist changes no rows and throws nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteMessage.release(_stmt);
        }
    }

    /**
     * Runs a read query for any of the getters, turns each row into a message and always closes
     * the cursor and releases the statement.
     */
    private List<ChatDbMessage> query(RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once per query, so the column order in the
            // table does not matter; a missing column throws.
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_server_id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "message_body");
            final int _cursorIndexOfPending = CursorUtil.getColumnIndexOrThrow(_cursor, "has_media");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
            final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
            final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "attributes");
            final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_ref");
            final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertion_timestamp");
            final List<ChatDbMessage> _result = new ArrayList<ChatDbMessage>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ChatDbMessage _item = new ChatDbMessage();
                // Nullable long columns are checked with isNull first, so SQL NULL becomes a null
                // Long instead of 0.
                _item.setTimestamp(_cursor.isNull(_cursorIndexOfTimestamp) ? null : _cursor.getLong(_cursorIndexOfTimestamp));
                _item.setMessageId(_cursor.getString(_cursorIndexOfMessageId));
                _item.setType(_cursor.getString(_cursorIndexOfType));
                _item.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                // The flag is stored as an integer; any nonzero value reads as true.
                _item.setPending(_cursor.getInt(_cursorIndexOfPending) != 0);
                _item.setCreatedAt(_cursor.isNull(_cursorIndexOfCreatedAt) ? null : _cursor.getLong(_cursorIndexOfCreatedAt));
                _item.setUpdatedAt(_cursor.isNull(_cursorIndexOfUpdatedAt) ? null : _cursor.getLong(_cursorIndexOfUpdatedAt));
                _item.setDeliveredAt(_cursor.isNull(_cursorIndexOfDeliveredAt) ? null : _cursor.getLong(_cursorIndexOfDeliveredAt));
                _item.setSid(_cursor.getString(_cursorIndexOfSid));
                _item.setJson(_cursor.getString(_cursorIndexOfJson));
                // Read as a primitive long with no null check, unlike the other numeric columns.
                _item.setSortIndex(_cursor.getLong(_cursorIndexOfSortIndex));
                _item.setServerTime(_cursor.isNull(_cursorIndexOfServerTime) ? null : _cursor.getLong(_cursorIndexOfServerTime));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    private static void bindMessage(SupportSQLiteStatement stmt, ChatDbMessage value) {
        // Positions 1 to 12 must follow the column list in COLUMNS; nullable longs go through
        // bindNullableLong.
        bindNullableLong(stmt, 1, value.getTimestamp());
        stmt.bindString(2, value.getMessageId());
        stmt.bindString(3, value.getType());
        stmt.bindString(4, value.getAuthor());
        // The boolean is stored as 1 or 0 because SQLite has no boolean type.
        stmt.bindLong(5, value.getPending() ? 1 : 0);
        bindNullableLong(stmt, 6, value.getCreatedAt());
        bindNullableLong(stmt, 7, value.getUpdatedAt());
        bindNullableLong(stmt, 8, value.getDeliveredAt());
        stmt.bindString(9, value.getSid());
        stmt.bindString(10, value.getJson());
        stmt.bindLong(11, value.getSortIndex());
        bindNullableLong(stmt, 12, value.getServerTime());
    }

    /**
     * Binds SQL NULL for a null Long, since bindLong takes a primitive that cannot hold null.
     */
    private static void bindNullableLong(SupportSQLiteStatement stmt, int index, Long value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindLong(index, value);
        }
    }

    /**
     * Returns an immutable empty list of classes.
     */
    public static List<Class<?>> emptyClassList() {
        return Collections.emptyList();
    }
}
