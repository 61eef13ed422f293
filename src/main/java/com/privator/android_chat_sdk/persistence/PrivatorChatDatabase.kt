/*
 * Holds one process-wide Room database that exposes four DAOs. Callers get it through getDatabase,
 * which builds it on first use and returns the same instance after that.
 */
package com.privator.android_chat_sdk.persistence

import android.content.Context
import app.channel.ChannelDao
import app.channel.ConversationDao
import app.channel.MessageDao
import app.channel.ThreadDao
import androidx.room.Room
import androidx.room.RoomDatabase

internal abstract class PrivatorChatDatabase : RoomDatabase() {

    abstract fun getConversationDao(): ConversationDao

    abstract fun getMessageDao(): MessageDao

    abstract fun getUserDao(): ChannelDao

    abstract fun getAttachmentDao(): ThreadDao

    companion object {

        @Volatile
        private var INSTANCE: PrivatorChatDatabase? = null

        fun getDatabase(context: Context): PrivatorChatDatabase {

            // Double-checked locking means only the first callers take the lock; a thread that
            // waited on the lock sees the instance already built and skips a second build.
            if (INSTANCE == null) {
                synchronized(PrivatorChatDatabase::class) {
                    if (INSTANCE == null) {
                        // The application context keeps no Activity alive.
                        // fallbackToDestructiveMigration drops and recreates the tables when no
                        // migration path exists, so stored chat data is lost on such upgrades.
                        INSTANCE = Room.databaseBuilder(
                            context.applicationContext,
                            PrivatorChatDatabase::class.java,
                            "privator_chat_db.db"
                        ).fallbackToDestructiveMigration().build()
                    }
                }
            }
            return INSTANCE!!
        }
    }
}
