/*
 * Maps ChatDbChannel objects to rows of the `channel` table and back. Each DAO method checks that
 * it is not inside a suspending transaction, opens a transaction, runs its statement and marks the
 * transaction successful only when nothing threw, so endTransaction in the finally block rolls
 * back on failure. Writes go through three statement adapters built once in the constructor, which
 * share bindChannel and bindNullableLong for parameter binding. Reads map cursor rows with
 * readChannel. The lookup by id matches local_id, while update and delete match
 * chat_db_channel_id.
 */
package dao;

import android.database.Cursor;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.channel.ConversationDao;
import app.chat.db.ChatDbChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room's implementation of {@link ConversationDao} on the `channel` table of
 * {@code PrivatorChatDatabase}.
 */
public final class ConversationDaoImpl implements ConversationDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ChatDbChannel> __insertionAdapterOfChatDbChannel;

    private final EntityDeletionOrUpdateAdapter<ChatDbChannel> __deletionAdapterOfChatDbChannel;

    private final EntityDeletionOrUpdateAdapter<ChatDbChannel> __updateAdapterOfChatDbChannel;

    public ConversationDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfChatDbChannel = new EntityInsertionAdapter<ChatDbChannel>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE: a new row that clashes with an existing one on a unique or
                // primary key makes SQLite delete the old row first, so inserting also overwrites
                // a stored channel instead of failing.
                return "INSERT OR REPLACE INTO `channel` (`local_id`,`chat_db_channel_id`,`server_id`,`group`,`name`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatDbChannel value) {
                bindChannel(stmt, value);
            }
        };
        this.__deletionAdapterOfChatDbChannel = new EntityDeletionOrUpdateAdapter<ChatDbChannel>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `channel` WHERE `chat_db_channel_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatDbChannel value) {
                // Only the id is bound. A null id binds NULL, and since `= NULL` is never true in
                // SQL, the statement then deletes no row.
                bindNullableLong(stmt, 1, value.getId());
            }
        };
        this.__updateAdapterOfChatDbChannel = new EntityDeletionOrUpdateAdapter<ChatDbChannel>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT: a constraint violation aborts the statement and throws, which
                // skips setTransactionSuccessful in updateConversation.
                return "UPDATE OR ABORT `channel` SET `local_id` = ?,`chat_db_channel_id` = ?,`server_id` = ?,`group` = ?,`name` = ? WHERE `chat_db_channel_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatDbChannel value) {
                bindChannel(stmt, value);
                // Parameter 6 is the WHERE key and binds the same id as parameter 2, so the row
                // keeps its chat_db_channel_id.
                bindNullableLong(stmt, 6, value.getId());
            }
        };
    }

    @Override
    public List<ChatDbChannel> getAllConversations() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM channel", 0);
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                // The list is sized by the cursor's row count, so an empty table gives an empty
                // list, never null.
                final List<ChatDbChannel> _result = new ArrayList<ChatDbChannel>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    _result.add(readChannel(_cursor));
                }
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                // The cursor is closed and the pooled statement released even when mapping a row
                // throws.
                _cursor.close();
                _statement.release();
            }
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public ChatDbChannel getConversationById(String id) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from channel WHERE local_id= ?", 1);
        // A null id binds NULL, which `local_id= ?` never matches, so the method then returns
        // null.
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                // Only the first matching row is read, and no match gives null.
                final ChatDbChannel _result = _cursor.moveToFirst() ? readChannel(_cursor) : null;
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertConversation(ChatDbChannel entityWrapper) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfChatDbChannel.insert(entityWrapper);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long saveConversation(ChatDbChannel entityWrapper) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the row id that SQLite reports for the inserted row.
            final long _result = __insertionAdapterOfChatDbChannel.insertAndReturnId(entityWrapper);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateConversation(ChatDbChannel entityWrapper) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle's count of changed rows is dropped, so updating a channel that has no row
            // changes nothing and signals nothing.
            __updateAdapterOfChatDbChannel.handle(entityWrapper);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteConversation(ChatDbChannel entityWrapper) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfChatDbChannel.handle(entityWrapper);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Binds positions 1 to 5 in the order of the INSERT column list and the UPDATE SET list,
     * binding SQL NULL for each null field. group is stored as an integer: true gives 1, false
     * gives 0 and null gives NULL.
     */
    private static void bindChannel(SupportSQLiteStatement stmt, ChatDbChannel value) {
        if (value.getLocalId() == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, value.getLocalId());
        }
        bindNullableLong(stmt, 2, value.getId());
        if (value.getServerId() == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.getServerId());
        }
        final Integer _group = value.getGroup() == null ? null : (value.getGroup() ? 1 : 0);
        if (_group == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindLong(4, _group);
        }
        if (value.getName() == null) {
            stmt.bindNull(5);
        } else {
            stmt.bindString(5, value.getName());
        }
    }

    private static void bindNullableLong(SupportSQLiteStatement stmt, int index, Long value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindLong(index, value);
        }
    }

    /**
     * Column indices are looked up by name for each row, so a missing column throws. A NULL or 0
     * group gives false and any other integer gives true. A NULL name gives "". NULL id and
     * server_id stay null. For example, a row with group 2 and a NULL name yields group true and
     * name "".
     */
    private static ChatDbChannel readChannel(Cursor _cursor) {
        final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_db_channel_id");
        final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
        final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final boolean _tmpGroup = !_cursor.isNull(_cursorIndexOfGroup) && _cursor.getInt(_cursorIndexOfGroup) != 0;
        final String _tmpName = _cursor.isNull(_cursorIndexOfName) ? "" : _cursor.getString(_cursorIndexOfName);
        final ChatDbChannel _item = new ChatDbChannel(_cursor.getString(_cursorIndexOfLocalId), _tmpGroup, _tmpName);
        _item.setId(_cursor.isNull(_cursorIndexOfId) ? null : _cursor.getLong(_cursorIndexOfId));
        _item.setServerId(_cursor.isNull(_cursorIndexOfServerId) ? null : _cursor.getString(_cursorIndexOfServerId));
        return _item;
    }

    /**
     * Returns an immutable empty list.
     */
    public static List<Class<?>> emptyClassList() {
        return Collections.emptyList();
    }
}
