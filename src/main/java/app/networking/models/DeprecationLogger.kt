/*
 * Builds one support warning from the parsed dates, choosing it by which dates exist and whether
 * end of support has passed. The warning goes to logcat and, if a logger is given, to it too. Only
 * the passed-end-of-support case is logged at error level on the logger; logcat always gets a
 * warning.
 */
package app.networking.models

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import logging.PriorityLogger

/**
 * Warns about this client's deprecation or end of support, both on logcat and on the given logger.
 */
internal fun ClientSupportDetails.logDeprecation(logger: PriorityLogger?) {
    // Each string must match this pattern exactly; a mismatch throws ParseException, which is not
    // caught here. The quoted Z is matched as a literal, so the time is read in the default time
    // zone.
    val deprecationDate = deprecationDate?.let { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).parse(it) }
    val endOfSupportDate = endOfSupportDate?.let { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).parse(it) }

    // A missing deprecation date still yields a generic deprecation warning and ignores any
    // end-of-support date.
    if (deprecationDate == null)
        "This client version has been deprecated.\nPlease update your sdk version to the latest version available as soon as possible.\nSee https://docs.commsdk.example/clientsdk/ for more details.".apply {
            Log.w("CommSdk", this)
            logger?.warn(256, "CommSdk", this)
        }
    else if (endOfSupportDate == null)
        "This client version has been deprecated on $deprecationDate.\nPlease update your sdk version to the latest version available as soon as possible.\nSee https://docs.commsdk.example/clientsdk/ for more details.".apply {
            Log.w("CommSdk", this)
            logger?.warn(256, "CommSdk", this)
        }
    else if (endOfSupportDate.after(Date()))
        "This client version has been deprecated on $deprecationDate.\nIt will be supported until $endOfSupportDate.\nPlease update your sdk version to the latest version available as soon as possible.\nSee https://docs.commsdk.example/clientsdk/ for more details.".apply {
            Log.w("CommSdk", this)
            logger?.warn(256, "CommSdk", this)
        }
    else
        "This client version has reached end of support on $endOfSupportDate.\nSDK connection with server could be inhibited at any time.\nPlease update your sdk to the latest version available.\nSee https://docs.commsdk.example/clientsdk/ for more details".apply {
            Log.w("CommSdk", this)
            logger?.error(256, "CommSdk", this)
        }
}
