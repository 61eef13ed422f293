package permissions

import android.content.Context
import android.content.pm.PackageManager
import app.audio.hasPermission

/**
 * Runtime permissions: granted to this app, and granted by the results of a request.
 */
internal object PermissionHelper {

    fun hasPermissions(context: Context, vararg permissions: String) = permissions.all { context.hasPermission(it) }

    /** A cancelled request has no results, and grants nothing. */
    fun allGranted(vararg grantResults: Int) = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}
