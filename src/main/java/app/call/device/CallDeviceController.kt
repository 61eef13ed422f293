package app.call.device

import android.content.Context

/**
 * Binds this device to the signed-in user: the user id is kept in the SDK's preferences next to the
 * installation id, so the device stays bound across restarts until [unbind].
 */
internal object CallDeviceController {

    private const val PREFERENCES = "com.privator.android_sdk.device"
    private const val BOUND_USER_KEY = "bound_user_id"
    private const val INSTALLATION_KEY = "installation_id"

    fun bind(context: Context, userId: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(BOUND_USER_KEY, userId)
            .putString(INSTALLATION_KEY, InstallationId.getId(context))
            .apply()
    }

    fun unbind(context: Context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .remove(BOUND_USER_KEY)
            .remove(INSTALLATION_KEY)
            .apply()
    }
}
