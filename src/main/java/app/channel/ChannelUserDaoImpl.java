/*
 * Stores chat users and their channel memberships through Room, each call running synchronously on
 * the calling thread. The constructor builds two insert adapters: one for the join table, which
 * replaces a conflicting row, and one for users, which ignores one. Both inserts wrap the adapter
 * call in a transaction that commits only if it succeeds. The only read returns the join rows of
 * one channel.
 */
package app.channel;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.chat.db.ChatChannelKey;
import app.chat.db.ChatDbUser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room's implementation of {@link ChannelDao} on the `user` and `channels_users_join` tables of
 * {@code PrivatorChatDatabase}: the chat users and which channels they belong to.
 */
public final class ChannelUserDaoImpl implements ChannelDao {
    /**
     * Database that every query and transaction here runs against.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ChatChannelKey> __insertionAdapterOfChatChannelKey;

    private final EntityInsertionAdapter<ChatDbUser> __insertionAdapterOfChatDbUser;

    /**
     * Builds the adapters once so each insert reuses its SQL text and binding.
     */
    public ChannelUserDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfChatChannelKey = new EntityInsertionAdapter<ChatChannelKey>(__db) {
            @Override
            public String createQuery() {
                // A row that conflicts with an existing key is deleted and the new one written, so
                // inserting the same user and channel twice leaves one row.
                return "INSERT OR REPLACE INTO `channels_users_join` (`user_alias`,`chat_db_channel_id`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatChannelKey value) {
                // Placeholders 1 and 2 follow the column order of the query above.
                stmt.bindString(1, value.getUserAlias());
                stmt.bindLong(2, value.getChatDbChannelId());
            }
        };
        this.__insertionAdapterOfChatDbUser = new EntityInsertionAdapter<ChatDbUser>(__db) {
            @Override
            public String createQuery() {
                // Inserting an alias that already exists leaves the table unchanged.
                return "INSERT OR IGNORE INTO `user` (`user_alias`) VALUES (?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatDbUser value) {
                stmt.bindString(1, value.getUserAlias());
            }
        };
    }

    @Override
    public List<ChatChannelKey> getChannelsByRef(long ref) {
        // The second argument is the number of placeholders; the statement comes from Room's pool
        // and must be released.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `channels_users_join` WHERE `chat_db_channel_id`=?", 1);
        _statement.bindLong(1, ref);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUserAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "user_alias");
            final int _cursorIndexOfChatDbChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_db_channel_id");
            // A channel with no members yields an empty list, never null.
            final List<ChatChannelKey> _result = new ArrayList<ChatChannelKey>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new ChatChannelKey(_cursor.getString(_cursorIndexOfUserAlias), _cursor.getLong(_cursorIndexOfChatDbChannelId)));
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the statement in finally frees both even when
            // reading a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long insertChannel(ChatChannelKey channel) {
        // Room's check that a blocking call is not made inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final long _result = __insertionAdapterOfChatChannelKey.insertAndReturnId(channel);
            // Marking success before endTransaction commits; if the insert throws, endTransaction
            // rolls the work back.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long insertParticipant(ChatDbUser participant) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // When the alias is already present the insert is ignored and executeInsert reports -1
            // instead of a row id.
            final long _result = __insertionAdapterOfChatDbUser.insertAndReturnId(participant);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns an immutable empty list of classes.
     */
    public static List<Class<?>> emptyClassList() {
        return Collections.emptyList();
    }
}
