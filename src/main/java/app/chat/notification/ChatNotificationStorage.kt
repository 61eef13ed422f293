/*
 * Owns the SQLite database that holds stored chat notifications in a single chat_notification
 * table, and can empty it.
 */
package app.chat.notification

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal object ChatNotificationStorage{

    /**
     * Clears the notification storage
     *
     * @param context Context
     */
    fun clearAll(context: Context) {
        val helper = NotificationDbHelper(context)
        val db = helper.writableDatabase
        // A null where clause deletes every row.
        db.delete("chat_notification", null, null)
        db.close()
    }

    /**
     * Schema version 2; any version change drops the table, along with the notifications stored in
     * it, before recreating it.
     */
    class NotificationDbHelper(context: Context) : SQLiteOpenHelper(context, "DBNotification.db", null, 2) {
        override fun onCreate(db: SQLiteDatabase) {
            val sql = "CREATE TABLE " + "chat_notification" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "message_id" + " LONG," +
                    "channel_id" + " TEXT," +
                    "channel_name" + " TEXT," +
                    "participants" + " TEXT," +
                    "participant_receiver" + " TEXT," +
                    "participant_author" + " TEXT," +
                    "content" + " TEXT" +
                    ")"
            db.execSQL(sql)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS " + "chat_notification")
            onCreate(db)
        }

        /**
         * Delegating to onUpgrade makes a downgrade wipe and recreate the table, where the default
         * onDowngrade would throw.
         */
        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            onUpgrade(db, oldVersion, newVersion)
        }
    }
}
