/*
 * Launches chat from a Context. enableNotification returns the launcher so calls can be chained.
 */
package app.chat2

import android.annotation.SuppressLint
import android.content.Context

interface ChatActivityLauncher : ChatSettings {
    @SuppressLint("NewApi")
    fun launch(context: Context)

    @SuppressLint("NewApi")
    fun enableNotification(): ChatActivityLauncher
}
