package app.contacts.permission

import android.app.Activity
import android.content.Context
import callbacks.OnUserLeftObserver

/**
 * Host that supplies an activity and context and manages user-left observers.
 */
interface ContactsPermissionHost : OnUserLeftObserver {
    fun addListener(listener: OnUserLeftObserver)
    fun removeListener(listener: OnUserLeftObserver)
    val activity: Activity
    val context: Context
}
