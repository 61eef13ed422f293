/*
 * Checks and requests the READ_CONTACTS permission and fans the permission result out to the
 * listeners collected by requestPermission. The result callback must be routed to
 * onRequestPermissionsResult, which passes it to every registered listener, and listeners stay
 * registered until removeListener is called.
 */
package app.contacts.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import callbacks.PermissionListener

object ContactsPermissions : PermissionListener {
    /**
     * Shared across the process because the object is a singleton; requestPermission keeps each
     * listener in it at most once.
     */
    private val listeners: MutableList<PermissionListener> = mutableListOf()

    fun isPermissionGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns false when the listener was not registered.
     */
    fun removeListener(listener: PermissionListener): Boolean =
        listeners.remove(listener)

    fun requestPermission(activity: Activity, listener: PermissionListener) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.READ_CONTACTS),
            5498,
        )
        // Registered after the request is issued; a listener already registered is not added
        // again.
        if (listener !in listeners) listeners.add(listener)
    }

    /**
     * map runs every listener before any inspects the results, so all listeners see the result
     * even after one returns true; the method returns true if at least one handled it, and false
     * with no listeners.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean =
        listeners.map {
            it.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }.any { it }
}
