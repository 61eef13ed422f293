package app.util

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.text.format.DateFormat
import android.text.format.DateUtils
import chat.client.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatter {

    private var bestPatternFormat: SimpleDateFormat? = null

    /**
     * Format the given timestamp as a human-readable string
     */
    private fun formatDateTime(timestamp: Long): String {
        // Uses the default locale for the date part and the cached formatter for the time part.
        return formatDateWithTime(Locale.getDefault(), timestamp)
    }

    /**
     * Format the given timestamp as a human-readable string
     */
    private fun formatDate(timestamp: Long): String {
        return formatDateOnly(Locale.getDefault(), timestamp)
    }

    /**
     * Return the cached best time pattern, creating it on first use
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun getBestTimePattern(locale: Locale): String {
        // The pattern is computed on the first call and then reused, so later calls ignore the
        // locale argument.
        if (bestTimePattern != "") {
            return bestTimePattern
        }

        // Lets the platform reorder the 12- or 24-hour skeleton for the locale; this API needs API
        // level 18, hence the annotation.
        val pattern = DateFormat.getBestDateTimePattern(
            locale,
                if (Locale.getDefault().uses12HourClock()) {
                    "hh:mm a"
                } else {
                    "HH:mm"
                }
        )

        bestTimePattern = pattern
        return pattern

    }

    private var bestTimePattern = ""

    @SuppressLint("ObsoleteSdkInt")
    private fun formatDateWithTime(locale: Locale, modified: Long): String {
        // The formatter is built once from the first locale seen and reused afterwards.
        if (bestPatternFormat == null) {
            bestPatternFormat = SimpleDateFormat(getBestTimePattern(locale), Locale.getDefault())
        }

        val ts = Date()
        ts.time = modified

        // The SHORT date uses the given locale, so it is numeric, unlike formatDateOnly's LONG
        // style.
        val shortDateStr =
                java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, locale).format(ts)

        return "$shortDateStr ${bestPatternFormat!!.format(Date(modified))}"
    }

    private fun formatDateOnly(locale: Locale, modified: Long): String {
        val ts = Date()
        ts.time = modified
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, locale).format(ts)
    }

    private fun Locale.uses12HourClock(): Boolean {
        val timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.FULL, this)
        // The FULL time pattern has an "a" am/pm marker only in 12-hour locales; a formatter that
        // is not a SimpleDateFormat counts as 24-hour.
        return (timeFormat as? SimpleDateFormat)?.toPattern()?.contains("a") ?: false
    }

    /**
     * Convert a timestamp into a Date, falling back to the current date on failure
     */
    private fun toDate(timestamp: Long): Date {
        return try {
            val cal = Calendar.getInstance(Locale.getDefault())
            cal.time = Date(timestamp)
            cal.time
        } catch (mangled: Exception) {
            Date()
        }
    }

    /**
     * The trailing Z is a literal, so the UTC zone here is what makes the output and the parsed
     * values real UTC. A new format each time: SimpleDateFormat is not thread-safe, and chats are
     * parsed on several threads at once.
     */
    val isoFormat: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    private val timeFormat =
        SimpleDateFormat(
                if (Locale.getDefault().uses12HourClock()) {
                    "hh:mm a"
                } else {
                    "HH:mm"
                },
            Locale.getDefault()
        )

    private val weekdayFormat =
        SimpleDateFormat("EEEE", Locale.getDefault())


    /**
     * Parse an ISO timestamp, ignoring any exceptions
     * that may occur.  If an exception occurs, return the current UTC timestamp
     */
    fun parseTimestamp(tstamp: String): Long {
        return try {
            // Any malformed or null input yields the current time rather than an error, so bad
            // data shows up as "now".
            isoFormat.parse(tstamp).time
        } catch (t: Throwable) {
            currentUtcMillis()
        }
    }

    /**
     * Is this date within the last week?
     */
    fun Date.isWithinLastWeek(): Boolean {
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000, a rolling seven days back from now, not
        // calendar weeks.
        return time >= System.currentTimeMillis() - 604800000L
    }

    /**
     * Current UTC timestamp as milliseconds since the epoch
     */

    fun currentUtcMillis(): Long {
        // Epoch milliseconds do not depend on the zone, so this equals the system clock.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
    }

    /**
     * Return either 'today' or 'yesterday' if the timestamp
     * occurred during those times, and otherwise return a
     * human-readable date string
     */
    fun formatTodayOrYesterday(c: Context, timestamp: Long): String {
        return when {
            DateUtils.isToday(timestamp) -> c.resources.getString(R.string.chat_message_date_today)
            // A time that is not today but within the last 24 hours shows as "yesterday"; anything
            // older shows the LONG date.
            timestamp < System.currentTimeMillis() - 86400000L -> formatDate(timestamp)
            else -> c.resources.getString(R.string.chat_message_date_yesterday)
        }
    }

    /**
     * Format the specified time from the given timestamp
     */
    fun formatTime(timestamp: Long, mgtOffset:Boolean): String {
        return timeFormat.format(timestamp)
    }

    /**
     * Format the provided timestamp as a human-readable string
     */
    fun formatChatTimestamp(c: Context, timestamp: Long): String {
        // Tiers: today gives "14:05", under 24 hours gives "yesterday, 14:05", under seven days
        // gives "Monday, 14:05", and anything older gives the short date plus the time.
        return if (toDate(timestamp).isWithinLastWeek()) {
            if (DateUtils.isToday(timestamp)) {
                timeFormat.format(timestamp)
            } else {
                val day = if (timestamp >= System.currentTimeMillis() - 86400000L) {
                    c.resources.getString(R.string.chat_message_date_yesterday)
                } else {
                    // Get the calendar for the given day of the week, e.g. "Monday"
                    val today = Calendar.getInstance()
                    today.timeInMillis = timestamp
                    weekdayFormat.format(today.time)
                }

                "$day, ${timeFormat.format(timestamp)}"
            }
        } else {
            formatDateTime(timestamp)
        }
    }

    fun formatChatDate(context: Context, iso8601: Date?): String? {
        return if (iso8601 != null) {
            val cal = Calendar.getInstance(Locale.getDefault())
            cal.time = iso8601
            formatChatTimestamp(context, cal.timeInMillis)
        } else {
            null
        }
    }

    /**
     * Format a timestamp as an ISO8601 date/time string
     */
    fun formatIso(timestamp: Long): String {
        return Date().also { it.time = timestamp }.run {
            isoFormat.format(this)
        }.toString()
    }


    /**
     * Parse an ISO-formatted date
     */
    @SuppressLint("SimpleDateFormat")
    fun parseIso(date: String?): Date? =
        if (date != null) {
            // Unlike parseTimestamp, a malformed string throws ParseException here; only null maps
            // to null.
            isoFormat.parse(date)
        } else {
            null
        }

}
