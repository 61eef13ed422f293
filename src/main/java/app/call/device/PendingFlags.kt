/*
 * PendingIntent flags, one-shot or update-current, with FLAG_IMMUTABLE added on API level M and
 * above.
 */
package app.call.device

import android.app.PendingIntent
import android.os.Build

val compatFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
else PendingIntent.FLAG_ONE_SHOT
val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
else PendingIntent.FLAG_UPDATE_CURRENT
