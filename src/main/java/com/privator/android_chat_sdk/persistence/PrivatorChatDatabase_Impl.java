/*
 * Defines the Room database behind the chat persistence layer. It creates, validates and opens a
 * SQLite schema of five tables: channel, message, channels_users_join, user and
 * user_consumption_index. createOpenHelper wires a RoomOpenHelper delegate that builds the tables
 * on first create, checks each table against an expected TableInfo on open, and turns on foreign
 * keys for every connection. createInvalidationTracker names the same five tables so observers
 * learn of writes. Four DAOs are built lazily, each only once, and all of them share this database
 * instance. clearAllTables empties every table in a single transaction.
 */
package com.privator.android_chat_sdk.persistence;

import app.channel.ChannelDao;
import app.channel.ChannelUserDaoImpl;
import app.channel.ConversationDao;
import dao.ConversationDaoImpl;
import app.channel.MessageDao;
import app.channel.MessageDaoImpl;
import app.channel.ThreadDao;
import dao.ThreadDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class PrivatorChatDatabase_Impl extends PrivatorChatDatabase {
    /**
     * Holds the ConversationDao once it has been built. The field is volatile so that the unlocked
     * null check in getConversationDao sees a fully built instance that another thread published.
     */
    private volatile ConversationDao channelDao;
    private volatile MessageDao messageDao;
    private volatile ChannelDao userDao;
    private volatile ThreadDao userConsumptionIndexDao;

    @Override
    protected final SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
        // The 10 is the schema version passed to Room; a change to any CREATE statement or
        // expected TableInfo below needs a new version and a matching migration, or validation
        // fails on existing installs.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(10) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // chat_db_channel_id is declared INTEGER PRIMARY KEY without NOT NULL. The channel
                // validation therefore expects notNull false for it, and the two must stay in
                // step.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `channel` (`local_id` TEXT NOT NULL, `chat_db_channel_id` INTEGER PRIMARY KEY AUTOINCREMENT, `server_id` TEXT, `group` INTEGER, `name` TEXT)");
                // Deleting a channel row cascades to its messages through channel_ref, but only on
                // connections where onOpen has enabled foreign keys.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `message_server_id` TEXT NOT NULL, `type` TEXT NOT NULL, `message_body` TEXT NOT NULL, `has_media` INTEGER NOT NULL, `timestamp` INTEGER, `updated_at` INTEGER, `deleted_at` INTEGER, `author` TEXT NOT NULL, `attributes` TEXT NOT NULL, `channel_ref` INTEGER NOT NULL, `insertion_timestamp` INTEGER, FOREIGN KEY(`channel_ref`) REFERENCES `channel`(`chat_db_channel_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_channel_ref` ON `message` (`channel_ref`)");
                // This table references `user` before that table is created below. SQLite accepts
                // this because foreign key targets are resolved when rows are written, not when
                // the table is created.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `channels_users_join` (`user_alias` TEXT NOT NULL, `chat_db_channel_id` INTEGER NOT NULL, PRIMARY KEY(`user_alias`, `chat_db_channel_id`), FOREIGN KEY(`user_alias`) REFERENCES `user`(`user_alias`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`chat_db_channel_id`) REFERENCES `channel`(`chat_db_channel_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_users_join_user_alias` ON `channels_users_join` (`user_alias`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_users_join_chat_db_channel_id` ON `channels_users_join` (`chat_db_channel_id`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`user_alias` TEXT NOT NULL, PRIMARY KEY(`user_alias`))");
                // The composite key allows one row per (channel_id, user_alias) pair, so a second
                // insert for the same pair conflicts. channel_id is TEXT with no foreign key, so
                // it is not tied to channel.chat_db_channel_id.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `user_consumption_index` (`channel_id` TEXT NOT NULL, `user_alias` TEXT NOT NULL, `message_server_id` TEXT NOT NULL, PRIMARY KEY(`channel_id`, `user_alias`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the identity hash that Room compares with the first hash passed to the
                // RoomOpenHelper constructor when the database is opened. The two must be the same
                // string.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'aa68da84bf5659b2681807798ad393b6')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `channel`");
                _db.execSQL("DROP TABLE IF EXISTS `message`");
                _db.execSQL("DROP TABLE IF EXISTS `channels_users_join`");
                _db.execSQL("DROP TABLE IF EXISTS `user`");
                _db.execSQL("DROP TABLE IF EXISTS `user_consumption_index`");
                // mCallbacks is null when no callbacks were registered with the builder, so each
                // loop over it is guarded.
                if (PrivatorChatDatabase_Impl.this.mCallbacks != null) {
                    final int _size = PrivatorChatDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        PrivatorChatDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (PrivatorChatDatabase_Impl.this.mCallbacks != null) {
                    final int _size = PrivatorChatDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        PrivatorChatDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set first so that the invalidation tracker and the user callbacks
                // below see an open database.
                PrivatorChatDatabase_Impl.this.mDatabase = _db;
                _db.execSQL("PRAGMA foreign_keys = ON");
                PrivatorChatDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (PrivatorChatDatabase_Impl.this.mCallbacks != null) {
                    final int _size = PrivatorChatDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        PrivatorChatDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes Room's FTS content sync triggers before migrations run. This schema
                // defines no FTS tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsChannel = new HashMap<String, TableInfo.Column>(5);
                // Column arguments are name, type, notNull, primary key position (0 means not in
                // the key), default value and created-from. For example, local_id is TEXT, NOT
                // NULL and not part of the key.
                _columnsChannel.put("local_id", new TableInfo.Column("local_id", "TEXT", true, 0, null, 1));
                _columnsChannel.put("chat_db_channel_id", new TableInfo.Column("chat_db_channel_id", "INTEGER", false, 1, null, 1));
                _columnsChannel.put("server_id", new TableInfo.Column("server_id", "TEXT", false, 0, null, 1));
                _columnsChannel.put("group", new TableInfo.Column("group", "INTEGER", false, 0, null, 1));
                _columnsChannel.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysChannel = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesChannel = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoChannel = new TableInfo("channel", _columnsChannel, _foreignKeysChannel, _indicesChannel);
                final TableInfo _existingChannel = TableInfo.read(_db, "channel");
                if (!_infoChannel.equals(_existingChannel)) {
                    return new RoomOpenHelper.ValidationResult(false, "channel(com.privator.android_chat_sdk.persistence.entities.ChatDbChannel).\n"
                            + " Expected:\n" + _infoChannel + "\n"
                            + " Found:\n" + _existingChannel);
                }
                final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(12);
                _columnsMessage.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
                _columnsMessage.put("message_server_id", new TableInfo.Column("message_server_id", "TEXT", true, 0, null, 1));
                _columnsMessage.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                _columnsMessage.put("message_body", new TableInfo.Column("message_body", "TEXT", true, 0, null, 1));
                _columnsMessage.put("has_media", new TableInfo.Column("has_media", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("author", new TableInfo.Column("author", "TEXT", true, 0, null, 1));
                _columnsMessage.put("attributes", new TableInfo.Column("attributes", "TEXT", true, 0, null, 1));
                _columnsMessage.put("channel_ref", new TableInfo.Column("channel_ref", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("insertion_timestamp", new TableInfo.Column("insertion_timestamp", "INTEGER", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(1);
                // ForeignKey arguments are the referenced table, the onDelete action, the onUpdate
                // action, then the local and referenced column lists. They must match the FOREIGN
                // KEY clause in the CREATE statement exactly.
                _foreignKeysMessage.add(new TableInfo.ForeignKey("channel", "CASCADE", "NO ACTION", Arrays.asList("channel_ref"), Arrays.asList("chat_db_channel_id")));
                final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(1);
                _indicesMessage.add(new TableInfo.Index("index_message_channel_ref", false, Arrays.asList("channel_ref")));
                final TableInfo _infoMessage = new TableInfo("message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
                final TableInfo _existingMessage = TableInfo.read(_db, "message");
                if (!_infoMessage.equals(_existingMessage)) {
                    return new RoomOpenHelper.ValidationResult(false, "message(com.privator.android_chat_sdk.persistence.entities.ChatMessage).\n"
                            + " Expected:\n" + _infoMessage + "\n"
                            + " Found:\n" + _existingMessage);
                }
                final HashMap<String, TableInfo.Column> _columnsChannelsUsersJoin = new HashMap<String, TableInfo.Column>(2);
                // The positions 1 and 2 here mirror PRIMARY KEY(`user_alias`,
                // `chat_db_channel_id`). Swapping the column order in the DDL would make this
                // check fail.
                _columnsChannelsUsersJoin.put("user_alias", new TableInfo.Column("user_alias", "TEXT", true, 1, null, 1));
                _columnsChannelsUsersJoin.put("chat_db_channel_id", new TableInfo.Column("chat_db_channel_id", "INTEGER", true, 2, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysChannelsUsersJoin = new HashSet<TableInfo.ForeignKey>(2);
                _foreignKeysChannelsUsersJoin.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_alias"), Arrays.asList("user_alias")));
                _foreignKeysChannelsUsersJoin.add(new TableInfo.ForeignKey("channel", "CASCADE", "NO ACTION", Arrays.asList("chat_db_channel_id"), Arrays.asList("chat_db_channel_id")));
                final HashSet<TableInfo.Index> _indicesChannelsUsersJoin = new HashSet<TableInfo.Index>(2);
                _indicesChannelsUsersJoin.add(new TableInfo.Index("index_channels_users_join_user_alias", false, Arrays.asList("user_alias")));
                _indicesChannelsUsersJoin.add(new TableInfo.Index("index_channels_users_join_chat_db_channel_id", false, Arrays.asList("chat_db_channel_id")));
                final TableInfo _infoChannelsUsersJoin = new TableInfo("channels_users_join", _columnsChannelsUsersJoin, _foreignKeysChannelsUsersJoin, _indicesChannelsUsersJoin);
                final TableInfo _existingChannelsUsersJoin = TableInfo.read(_db, "channels_users_join");
                if (!_infoChannelsUsersJoin.equals(_existingChannelsUsersJoin)) {
                    return new RoomOpenHelper.ValidationResult(false, "channels_users_join(com.privator.android_chat_sdk.persistence.entities.ChannelAndUsers).\n"
                            + " Expected:\n" + _infoChannelsUsersJoin + "\n"
                            + " Found:\n" + _existingChannelsUsersJoin);
                }
                final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(1);
                _columnsUser.put("user_alias", new TableInfo.Column("user_alias", "TEXT", true, 1, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
                final TableInfo _existingUser = TableInfo.read(_db, "user");
                if (!_infoUser.equals(_existingUser)) {
                    return new RoomOpenHelper.ValidationResult(false, "user(com.privator.android_chat_sdk.persistence.entities.ChatUser).\n"
                            + " Expected:\n" + _infoUser + "\n"
                            + " Found:\n" + _existingUser);
                }
                final HashMap<String, TableInfo.Column> _columnsUserConsumptionIndex = new HashMap<String, TableInfo.Column>(3);
                // channel_id and user_alias get key positions 1 and 2, and message_server_id gets
                // 0, matching the composite key in the CREATE statement.
                _columnsUserConsumptionIndex.put("channel_id", new TableInfo.Column("channel_id", "TEXT", true, 1, null, 1));
                _columnsUserConsumptionIndex.put("user_alias", new TableInfo.Column("user_alias", "TEXT", true, 2, null, 1));
                _columnsUserConsumptionIndex.put("message_server_id", new TableInfo.Column("message_server_id", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysUserConsumptionIndex = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesUserConsumptionIndex = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoUserConsumptionIndex = new TableInfo("user_consumption_index", _columnsUserConsumptionIndex, _foreignKeysUserConsumptionIndex, _indicesUserConsumptionIndex);
                final TableInfo _existingUserConsumptionIndex = TableInfo.read(_db, "user_consumption_index");
                if (!_infoUserConsumptionIndex.equals(_existingUserConsumptionIndex)) {
                    return new RoomOpenHelper.ValidationResult(false, "user_consumption_index(com.privator.android_chat_sdk.persistence.entities.ChatUserConsumptionIndex).\n"
                            + " Expected:\n" + _infoUserConsumptionIndex + "\n"
                            + " Found:\n" + _existingUserConsumptionIndex);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "aa68da84bf5659b2681807798ad393b6", "84432ef6a263de47fcd951989a1e5575");
        // The open helper takes its context, file name and factory from the builder's
        // configuration. The only thing added here is the callback above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected final InvalidationTracker createInvalidationTracker() {
        // No FTS shadow tables or views exist, so both maps are empty and only the five named base
        // tables are watched for changes.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "channel","message","channels_users_join","user","user_consumption_index");
    }

    @Override
    public final void clearAllTables() {
        // Throws if called on the main thread, because the deletes, checkpoint and VACUUM all
        // block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Postpones foreign key checks until commit. This lets channel rows go first even
            // though message and channels_users_join rows still point at them mid-transaction.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `channel`");
            _db.execSQL("DELETE FROM `message`");
            _db.execSQL("DELETE FROM `channels_users_join`");
            _db.execSQL("DELETE FROM `user`");
            _db.execSQL("DELETE FROM `user_consumption_index`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally even when a delete failed. The full checkpoint folds the WAL back
            // into the main file before it is compacted.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction. If the caller still holds an outer
            // transaction, compaction is skipped.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Tells Room which type converter classes each DAO needs. Each list comes from its own
        // Impl class's emptyClassList.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(ConversationDao.class, ConversationDaoImpl.emptyClassList());
        _typeConvertersMap.put(MessageDao.class, MessageDaoImpl.emptyClassList());
        _typeConvertersMap.put(ChannelDao.class, ChannelUserDaoImpl.emptyClassList());
        _typeConvertersMap.put(ThreadDao.class, ThreadDaoImpl.emptyClassList());
        return _typeConvertersMap;
    }

    /**
     * No auto-migration specs are declared, so the set is empty.
     */
    public final Set<Class<Object>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<Object>> _autoMigrationSpecsSet = new HashSet<Class<Object>>();
        return _autoMigrationSpecsSet;
    }

    public final List<Migration> getAutoMigrations(final Map<Class<Object>, Object> autoMigrationSpecs) {
        // No auto-migrations are supplied, so moving between schema versions relies on migrations
        // added through the builder or on a destructive fallback.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public final ConversationDao getConversationDao() {
        // Uses double-checked locking: the unlocked read serves the common case once the DAO
        // exists. The synchronized re-check stops two racing threads from each building a
        // ConversationDaoImpl.
        if (channelDao != null) {
            return channelDao;
        } else {
            synchronized(this) {
                if(channelDao == null) {
                    channelDao = new ConversationDaoImpl(this);
                }
                return channelDao;
            }
        }
    }

    @Override
    public final MessageDao getMessageDao() {
        // Same lazy, once-only construction as getConversationDao, locking on this database
        // instance.
        if (messageDao != null) {
            return messageDao;
        } else {
            synchronized(this) {
                if(messageDao == null) {
                    messageDao = new MessageDaoImpl(this);
                }
                return messageDao;
            }
        }
    }

    @Override
    public final ChannelDao getUserDao() {
        // Builds a ChannelUserDaoImpl on first call and returns that same instance afterwards. The
        // lock is shared with the other getters.
        if (userDao != null) {
            return userDao;
        } else {
            synchronized(this) {
                if(userDao == null) {
                    userDao = new ChannelUserDaoImpl(this);
                }
                return userDao;
            }
        }
    }

    @Override
    public final ThreadDao getAttachmentDao() {
        // Builds a ThreadDaoImpl lazily with the same double-checked pattern. The result is kept
        // in userConsumptionIndexDao.
        if (userConsumptionIndexDao != null) {
            return userConsumptionIndexDao;
        } else {
            synchronized(this) {
                if(userConsumptionIndexDao == null) {
                    userConsumptionIndexDao = new ThreadDaoImpl(this);
                }
                return userConsumptionIndexDao;
            }
        }
    }
}
