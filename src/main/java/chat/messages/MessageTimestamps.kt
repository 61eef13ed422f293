/*
 * Builds "timestamp" day-divider entries and places them into message lists wherever two
 * neighbouring entries fall on different calendar days. The list is first scanned for day changes,
 * then dividers are inserted at the recorded positions, and a final divider is added after the
 * last real message. Days are compared through the display times of the messages in the default
 * Calendar.
 */
package chat.messages

import app.chat.db.ChatDbMessage
import java.util.Calendar
import java.util.Date

object MessageTimestamps {

    /**
     * The divider's createdAt is one less than the given time, so a time of 1000 gives 999.
     */
    private fun buildTimestampMessage(time: Long, index: Long): ChatDbMessage =
        ChatDbMessage().apply {
            createdAt = time - 1
            type = "timestamp"
            sortIndex = index
        }

    /**
     * Two messages are on the same day when both DAY_OF_YEAR and YEAR of their display times match
     * in the default time zone.
     */
    private fun isSameDay(first: ChatDbMessage, second: ChatDbMessage): Boolean =
        Calendar.getInstance().run {
            val message1Calendar = Calendar.getInstance()
            time = Date(first.getDisplayTime())
            message1Calendar.time = Date(second.getDisplayTime())
            get(Calendar.DAY_OF_YEAR) == message1Calendar.get(Calendar.DAY_OF_YEAR) &&
                get(Calendar.YEAR) == message1Calendar.get(Calendar.YEAR)
        }

    fun newTimestampMessage(time: Long, index: Long): ChatDbMessage =
        buildTimestampMessage(time, index)

    /**
     * Mutates the given list and returns that same list; an empty list is returned untouched.
     */
    fun insertTimestamps(list: MutableList<ChatDbMessage>): MutableList<ChatDbMessage> {
        if (list.isEmpty()) {
            return list
        }

        val map = HashMap<Int, Long>()

        // Figure out where the new dates start
        var i = 0

        for (message in list) {
            val next = i + 1
            if (i >= list.size - 1) {
                i = next
                continue
            }
            val sameDay = isSameDay(message, list[next])
            if (!sameDay) {
                // A day change between i and i+1 is stored under key i+2 and keeps the display
                // time of entry i.
                map[i + 2] = message.getDisplayTime()
            }
            i = next
        }

        i = 0

        for (key in map.keys.sorted()) {
            val nextOffset = i + 1
            val timestamp = buildTimestampMessage(
                map[key] as Long,
                list[0].sortIndex
            )
            // Index key+i-1 is the original gap between the two entries, shifted by the earlier
            // inserts. For example, with [a,b,c,d] and day changes after b and after c, this gives
            // [a,b,Tb,c,Tc,d], and the final step then appends Td.
            list.add(key + i - 1, timestamp)
            i = nextOffset
        }

        // Add a timestamp for the last real message at the end of the list
        i = list.size - 1
        while (i >= 0) {
            val message = list[i]
            if (message.isRealMessage) {
                val time = message.createdAt ?: message.serverTime
                val timestampMessage = buildTimestampMessage(time as Long, message.sortIndex)
                list.add(timestampMessage)
                return list
            }
            i--
        }

        return list
    }

    fun isSameDayAs(first: ChatDbMessage, second: ChatDbMessage): Boolean =
        isSameDay(first, second)
}
