package com.privator.android_chat_sdk.persistence;

import dao.ChannelDao;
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

import n1.o;
import n1.w_2;

public final class PrivatorChatDatabase_Impl extends PrivatorChatDatabase {
    private volatile ConversationDao channelDao;
    private volatile MessageDao messageDao;
    private volatile ChannelDao userDao;
    private volatile ThreadDao userConsumptionIndexDao;

    @Override
    protected final r1.k_2 i(final n1.f_2 configuration) {
        final w_2 _openCallback = new w_2(configuration, new w_2.b_2(10) {
            @Override
            public void a(r1.j_2 _db) {
                _db.q("CREATE TABLE IF NOT EXISTS `channel` (`local_id` TEXT NOT NULL, `chat_db_channel_id` INTEGER PRIMARY KEY AUTOINCREMENT, `server_id` TEXT, `group` INTEGER, `name` TEXT)");
                _db.q("CREATE TABLE IF NOT EXISTS `message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `message_server_id` TEXT NOT NULL, `type` TEXT NOT NULL, `message_body` TEXT NOT NULL, `has_media` INTEGER NOT NULL, `timestamp` INTEGER, `updated_at` INTEGER, `deleted_at` INTEGER, `author` TEXT NOT NULL, `attributes` TEXT NOT NULL, `channel_ref` INTEGER NOT NULL, `insertion_timestamp` INTEGER, FOREIGN KEY(`channel_ref`) REFERENCES `channel`(`chat_db_channel_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Indexing the referencing column lets a cascade from a deleted channel find its
                // messages without scanning the whole table.
                _db.q("CREATE INDEX IF NOT EXISTS `index_message_channel_ref` ON `message` (`channel_ref`)");
                // This refers to `user` before `user` is created below. SQLite resolves foreign
                // key targets when rows are written, not when the table is created, so the order
                // is accepted.
                _db.q("CREATE TABLE IF NOT EXISTS `channels_users_join` (`user_alias` TEXT NOT NULL, `chat_db_channel_id` INTEGER NOT NULL, PRIMARY KEY(`user_alias`, `chat_db_channel_id`), FOREIGN KEY(`user_alias`) REFERENCES `user`(`user_alias`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`chat_db_channel_id`) REFERENCES `channel`(`chat_db_channel_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.q("CREATE INDEX IF NOT EXISTS `index_channels_users_join_user_alias` ON `channels_users_join` (`user_alias`)");
                _db.q("CREATE INDEX IF NOT EXISTS `index_channels_users_join_chat_db_channel_id` ON `channels_users_join` (`chat_db_channel_id`)");
                _db.q("CREATE TABLE IF NOT EXISTS `user` (`user_alias` TEXT NOT NULL, PRIMARY KEY(`user_alias`))");
                // This table has no foreign keys, and `channel_id` is TEXT rather than the integer
                // channel key. Deleting a channel or user therefore never removes rows here.
                _db.q("CREATE TABLE IF NOT EXISTS `user_consumption_index` (`channel_id` TEXT NOT NULL, `user_alias` TEXT NOT NULL, `message_server_id` TEXT NOT NULL, PRIMARY KEY(`channel_id`, `user_alias`))");
                _db.q("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash stored here must equal the first hash string passed to w_2 below. Row
                // id 42 plus INSERT OR REPLACE keeps exactly one row, however often creation runs.
                _db.q("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'aa68da84bf5659b2681807798ad393b6')");
            }

            @Override
            public void b(r1.j_2 _db) {
                _db.q("DROP TABLE IF EXISTS `channel`");
                _db.q("DROP TABLE IF EXISTS `message`");
                _db.q("DROP TABLE IF EXISTS `channels_users_join`");
                _db.q("DROP TABLE IF EXISTS `user`");
                _db.q("DROP TABLE IF EXISTS `user_consumption_index`");
                // Runs after all five tables are dropped, in list order. A null list is skipped.
                if (PrivatorChatDatabase_Impl.this.h != null) {
                    final int _size = PrivatorChatDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        PrivatorChatDatabase_Impl.this.h.get(_i).b(_db);
                    }
                }
            }

            @Override
            protected void c(r1.j_2 _db) {
                if (PrivatorChatDatabase_Impl.this.h != null) {
                    final int _size = PrivatorChatDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        PrivatorChatDatabase_Impl.this.h.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void d(r1.j_2 _db) {
                PrivatorChatDatabase_Impl.this.a = _db;
                // SQLite starts each connection with foreign keys off. Without this, the ON DELETE
                // CASCADE clauses on `message` and `channels_users_join` would never fire.
                _db.q("PRAGMA foreign_keys = ON");
                PrivatorChatDatabase_Impl.this.v(_db);
                if (PrivatorChatDatabase_Impl.this.h != null) {
                    final int _size = PrivatorChatDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        PrivatorChatDatabase_Impl.this.h.get(_i).c(_db);
                    }
                }
            }

            @Override
            public void e(r1.j_2 _db) {
            }

            @Override
            public void f(r1.j_2 _db) {
                p1.b_2.a(_db);
            }

            // Each expected table description is compared with the one read from the open file.
            // The first mismatch is returned with both texts, and only when all five tables match
            // is the result true.
            @Override
            protected w_2.c_2 g(r1.j_2 _db) {
                final HashMap<String, p1.e_2.a_2> _columnsChannel = new HashMap<String, p1.e_2.a_2>(5);
                _columnsChannel.put("local_id", new p1.e_2.a_2("local_id", "TEXT", true, 0, null, 1));
                // The third argument mirrors NOT NULL in the CREATE statement. This column was
                // declared without it, so it reads false although it is the key. The fourth
                // argument is the position in the primary key: 0 for non-key columns, 1 and 2 for
                // the composite keys further down.
                _columnsChannel.put("chat_db_channel_id", new p1.e_2.a_2("chat_db_channel_id", "INTEGER", false, 1, null, 1));
                _columnsChannel.put("server_id", new p1.e_2.a_2("server_id", "TEXT", false, 0, null, 1));
                _columnsChannel.put("group", new p1.e_2.a_2("group", "INTEGER", false, 0, null, 1));
                _columnsChannel.put("name", new p1.e_2.a_2("name", "TEXT", false, 0, null, 1));
                final HashSet<p1.e_2.c_2> _foreignKeysChannel = new HashSet<p1.e_2.c_2>(0);
                final HashSet<p1.e_2.e_3> _indicesChannel = new HashSet<p1.e_2.e_3>(0);
                final p1.e_2 _infoChannel = new p1.e_2("channel", _columnsChannel, _foreignKeysChannel, _indicesChannel);
                final p1.e_2 _existingChannel = p1.e_2.a(_db, "channel");
                if (!_infoChannel.equals(_existingChannel)) {
                    return new w_2.c_2(false, "channel(com.privator.android_chat_sdk.persistence.entities.ChatDbChannel).\n"
                            + " Expected:\n" + _infoChannel + "\n"
                            + " Found:\n" + _existingChannel);
                }
                final HashMap<String, p1.e_2.a_2> _columnsMessage = new HashMap<String, p1.e_2.a_2>(12);
                _columnsMessage.put("id", new p1.e_2.a_2("id", "INTEGER", false, 1, null, 1));
                _columnsMessage.put("message_server_id", new p1.e_2.a_2("message_server_id", "TEXT", true, 0, null, 1));
                _columnsMessage.put("type", new p1.e_2.a_2("type", "TEXT", true, 0, null, 1));
                _columnsMessage.put("message_body", new p1.e_2.a_2("message_body", "TEXT", true, 0, null, 1));
                _columnsMessage.put("has_media", new p1.e_2.a_2("has_media", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("timestamp", new p1.e_2.a_2("timestamp", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("updated_at", new p1.e_2.a_2("updated_at", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("deleted_at", new p1.e_2.a_2("deleted_at", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("author", new p1.e_2.a_2("author", "TEXT", true, 0, null, 1));
                _columnsMessage.put("attributes", new p1.e_2.a_2("attributes", "TEXT", true, 0, null, 1));
                _columnsMessage.put("channel_ref", new p1.e_2.a_2("channel_ref", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("insertion_timestamp", new p1.e_2.a_2("insertion_timestamp", "INTEGER", false, 0, null, 1));
                final HashSet<p1.e_2.c_2> _foreignKeysMessage = new HashSet<p1.e_2.c_2>(1);
                // "CASCADE" and "NO ACTION" mirror ON DELETE CASCADE and ON UPDATE NO ACTION in
                // the CREATE statement for `message`. Editing one without the other makes
                // validation fail.
                _foreignKeysMessage.add(new p1.e_2.c_2("channel", "CASCADE", "NO ACTION", Arrays.asList("channel_ref"), Arrays.asList("chat_db_channel_id")));
                final HashSet<p1.e_2.e_3> _indicesMessage = new HashSet<p1.e_2.e_3>(1);
                _indicesMessage.add(new p1.e_2.e_3("index_message_channel_ref", false, Arrays.asList("channel_ref"), Arrays.asList("ASC")));
                final p1.e_2 _infoMessage = new p1.e_2("message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
                final p1.e_2 _existingMessage = p1.e_2.a(_db, "message");
                if (!_infoMessage.equals(_existingMessage)) {
                    return new w_2.c_2(false, "message(com.privator.android_chat_sdk.persistence.entities.ChatMessage).\n"
                            + " Expected:\n" + _infoMessage + "\n"
                            + " Found:\n" + _existingMessage);
                }
                final HashMap<String, p1.e_2.a_2> _columnsChannelsUsersJoin = new HashMap<String, p1.e_2.a_2>(2);
                // Positions 1 and 2 follow the order in PRIMARY KEY(`user_alias`,
                // `chat_db_channel_id`).
                _columnsChannelsUsersJoin.put("user_alias", new p1.e_2.a_2("user_alias", "TEXT", true, 1, null, 1));
                _columnsChannelsUsersJoin.put("chat_db_channel_id", new p1.e_2.a_2("chat_db_channel_id", "INTEGER", true, 2, null, 1));
                final HashSet<p1.e_2.c_2> _foreignKeysChannelsUsersJoin = new HashSet<p1.e_2.c_2>(2);
                // Both references on the join table cascade on delete. Removing either a user or a
                // channel drops its membership rows.
                _foreignKeysChannelsUsersJoin.add(new p1.e_2.c_2("user", "CASCADE", "NO ACTION", Arrays.asList("user_alias"), Arrays.asList("user_alias")));
                _foreignKeysChannelsUsersJoin.add(new p1.e_2.c_2("channel", "CASCADE", "NO ACTION", Arrays.asList("chat_db_channel_id"), Arrays.asList("chat_db_channel_id")));
                final HashSet<p1.e_2.e_3> _indicesChannelsUsersJoin = new HashSet<p1.e_2.e_3>(2);
                _indicesChannelsUsersJoin.add(new p1.e_2.e_3("index_channels_users_join_user_alias", false, Arrays.asList("user_alias"), Arrays.asList("ASC")));
                _indicesChannelsUsersJoin.add(new p1.e_2.e_3("index_channels_users_join_chat_db_channel_id", false, Arrays.asList("chat_db_channel_id"), Arrays.asList("ASC")));
                final p1.e_2 _infoChannelsUsersJoin = new p1.e_2("channels_users_join", _columnsChannelsUsersJoin, _foreignKeysChannelsUsersJoin, _indicesChannelsUsersJoin);
                final p1.e_2 _existingChannelsUsersJoin = p1.e_2.a(_db, "channels_users_join");
                if (!_infoChannelsUsersJoin.equals(_existingChannelsUsersJoin)) {
                    return new w_2.c_2(false, "channels_users_join(com.privator.android_chat_sdk.persistence.entities.ChannelAndUsers).\n"
                            + " Expected:\n" + _infoChannelsUsersJoin + "\n"
                            + " Found:\n" + _existingChannelsUsersJoin);
                }
                final HashMap<String, p1.e_2.a_2> _columnsUser = new HashMap<String, p1.e_2.a_2>(1);
                _columnsUser.put("user_alias", new p1.e_2.a_2("user_alias", "TEXT", true, 1, null, 1));
                final HashSet<p1.e_2.c_2> _foreignKeysUser = new HashSet<p1.e_2.c_2>(0);
                final HashSet<p1.e_2.e_3> _indicesUser = new HashSet<p1.e_2.e_3>(0);
                final p1.e_2 _infoUser = new p1.e_2("user", _columnsUser, _foreignKeysUser, _indicesUser);
                final p1.e_2 _existingUser = p1.e_2.a(_db, "user");
                if (!_infoUser.equals(_existingUser)) {
                    return new w_2.c_2(false, "user(com.privator.android_chat_sdk.persistence.entities.ChatUser).\n"
                            + " Expected:\n" + _infoUser + "\n"
                            + " Found:\n" + _existingUser);
                }
                final HashMap<String, p1.e_2.a_2> _columnsUserConsumptionIndex = new HashMap<String, p1.e_2.a_2>(3);
                // Key positions follow PRIMARY KEY(`channel_id`, `user_alias`). This allows one
                // stored `message_server_id` per user per channel.
                _columnsUserConsumptionIndex.put("channel_id", new p1.e_2.a_2("channel_id", "TEXT", true, 1, null, 1));
                _columnsUserConsumptionIndex.put("user_alias", new p1.e_2.a_2("user_alias", "TEXT", true, 2, null, 1));
                _columnsUserConsumptionIndex.put("message_server_id", new p1.e_2.a_2("message_server_id", "TEXT", true, 0, null, 1));
                final HashSet<p1.e_2.c_2> _foreignKeysUserConsumptionIndex = new HashSet<p1.e_2.c_2>(0);
                final HashSet<p1.e_2.e_3> _indicesUserConsumptionIndex = new HashSet<p1.e_2.e_3>(0);
                final p1.e_2 _infoUserConsumptionIndex = new p1.e_2("user_consumption_index", _columnsUserConsumptionIndex, _foreignKeysUserConsumptionIndex, _indicesUserConsumptionIndex);
                final p1.e_2 _existingUserConsumptionIndex = p1.e_2.a(_db, "user_consumption_index");
                if (!_infoUserConsumptionIndex.equals(_existingUserConsumptionIndex)) {
                    return new w_2.c_2(false, "user_consumption_index(com.privator.android_chat_sdk.persistence.entities.ChatUserConsumptionIndex).\n"
                            + " Expected:\n" + _infoUserConsumptionIndex + "\n"
                            + " Found:\n" + _existingUserConsumptionIndex);
                }
                return new w_2.c_2(true, null);
            }
        }, "aa68da84bf5659b2681807798ad393b6", "84432ef6a263de47fcd951989a1e5575");
        final r1.k_2.b_2 _sqliteConfig = r1.k_2.b_2.a(configuration.a).c(configuration.b).b(_openCallback).a();
        final r1.k_2 _helper = configuration.c.a(_sqliteConfig);
        return _helper;
    }

    @Override
    protected final o h() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Lists exactly the five tables created above, with no shadow tables or views. A new table
        // must be added here as well as to the CREATE and validation code.
        return new o(this, _shadowTablesMap, _viewTables, "channel","message","channels_users_join","user","user_consumption_index");
    }

    @Override
    public final void f() {
        super.c();
        final r1.j_2 _db = super.n().W();
        try {
            super.e();
            // Foreign key checks are postponed until commit, so deleting `channel` before the
            // tables that reference it does not fail partway through. By commit every table is
            // empty and no reference is left dangling.
            _db.q("PRAGMA defer_foreign_keys = TRUE");
            // These deletes all run in one transaction. If one throws, the finally block still
            // ends the transaction and does the cleanup below.
            _db.q("DELETE FROM `channel`");
            _db.q("DELETE FROM `message`");
            _db.q("DELETE FROM `channels_users_join`");
            _db.q("DELETE FROM `user`");
            _db.q("DELETE FROM `user_consumption_index`");
            super.B();
        } finally {
            super.j();
            // This checkpoint is requested even after a failed clear. The result cursor is closed
            // at once because only the side effect is wanted.
            _db.X("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside an open transaction. So it runs only after the
            // transaction is ended above, and only when this check returns false.
            if (!_db.r0()) {
                _db.q("VACUUM");
            }
        }
    }

    @Override
    protected final Map<Class<?>, List<Class<?>>> q() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Each DAO interface maps to an empty list, so none of them declares extra classes here.
        _typeConvertersMap.put(ConversationDao.class, ConversationDaoImpl.emptyClassList());
        _typeConvertersMap.put(MessageDao.class, MessageDaoImpl.emptyClassList());
        _typeConvertersMap.put(ChannelDao.class, ChannelUserDaoImpl.emptyClassList());
        _typeConvertersMap.put(ThreadDao.class, ThreadDaoImpl.emptyClassList());
        return _typeConvertersMap;
    }

    @Override
    public final Set<Class<Object>> p() {
        // No entries, so nothing is available to the migration step list below.
        final HashSet<Class<Object>> _autoMigrationSpecsSet = new HashSet<Class<Object>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public final List<o1.a_2> k(final Map<Class<Object>, Object> autoMigrationSpecs) {
        // Always returns an empty list.
        return Arrays.asList(new o1.a_2[0]);
    }

    @Override
    public final ConversationDao getConversationDao() {
        // Double-checked lazy creation. The volatile field lets the unlocked read see a fully
        // built DAO, and the second null check inside the lock keeps creation to once per database
        // instance.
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
        // Same double-checked creation as above, for the message DAO.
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
        // Same double-checked creation as above, for this DAO.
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
        // Same double-checked creation as above, for this DAO.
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
