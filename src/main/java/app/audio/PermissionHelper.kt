/*
 * Tells whether the current process, checked by its own pid and uid, holds the given permission.
 */
package app.audio

import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

internal fun Context.hasPermission(permission: String) =
    checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
