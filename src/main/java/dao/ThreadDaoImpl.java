/*
 * Stores and looks up MessageKey rows of user_consumption_index, each linking a channel and a user
 * alias to a message server id. insertThread writes through an insertion adapter built once in the
 * constructor, inside a transaction that rolls back if the insert throws. getThreadByKey reads the
 * first row for a user and channel without opening a transaction.
 */
package dao;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.channel.ThreadDao;
import app.chat.db.MessageKey;
import java.util.Collections;
import java.util.List;

/**
 * Room's implementation of {@link ThreadDao} on the `user_consumption_index` table of
 * {@code PrivatorChatDatabase}: the last message each user has read in each channel.
 */
public final class ThreadDaoImpl implements ThreadDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<MessageKey> __insertionAdapterOfMessageKey;

    public ThreadDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMessageKey = new EntityInsertionAdapter<MessageKey>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE: a row that clashes on a unique or primary key is replaced, so
                // writing a key again overwrites the stored one instead of failing.
                return "INSERT OR REPLACE INTO `user_consumption_index` (`channel_id`,`user_alias`,`message_server_id`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MessageKey value) {
                // The values are bound without null checks, so each of the three getters must
                // return a non-null string.
                stmt.bindString(1, value.getChannelId());
                stmt.bindString(2, value.getUserAlias());
                stmt.bindString(3, value.getMessageSid());
            }
        };
    }

    @Override
    public MessageKey getThreadByKey(String user, String key) {
        // The second argument, named key, is matched against channel_id. A null argument binds
        // NULL, which matches no row, so the method then returns null.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from user_consumption_index WHERE user_alias = ? AND channel_id= ?", 2);
        if (user == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, user);
        }
        if (key == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, key);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The indices are looked up before the cursor moves, so a missing column throws even
            // when no row matches.
            final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
            final int _cursorIndexOfUserAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "user_alias");
            final int _cursorIndexOfMessageSid = CursorUtil.getColumnIndexOrThrow(_cursor, "message_server_id");
            if (!_cursor.moveToFirst()) {
                return null;
            }
            return new MessageKey(_cursor.getString(_cursorIndexOfChannelId), _cursor.getString(_cursorIndexOfUserAlias), _cursor.getString(_cursorIndexOfMessageSid));
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long insertThread(MessageKey message) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the row id that SQLite reports for the written row.
            final long _result = __insertionAdapterOfMessageKey.insertAndReturnId(message);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    public static List<Class<?>> emptyClassList() {
        return Collections.emptyList();
    }
}
