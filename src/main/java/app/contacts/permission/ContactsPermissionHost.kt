/*
 * Host contract for the contacts permission flow: it is an observer itself, registers further
 * observers, and exposes its activity and context.
 */
package app.contacts.permission

import android.app.Activity
import android.content.Context
import app.callback.StatusHandler as OnUserLeftObserver

internal interface ContactsPermissionHost : OnUserLeftObserver {
    fun addListener(listener: OnUserLeftObserver)
    fun removeListener(listener: OnUserLeftObserver)
    val activity: Activity
    val context: Context
}
