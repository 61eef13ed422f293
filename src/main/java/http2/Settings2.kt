package http2

/**
 * Settings values indexed by setting id, together with a bitfield of which ids have a value.
 * Use [Settings2.set] to assign values and [Settings2.merge] to copy the assigned values of
 * other settings into these.
 */
class Settings2 {
    /** Bitfield of which settings have values.  */
    private var flags = 0
    /**
     * Indexed by setting id. A slot reads 0 until set; check isSet or flags to tell an unset slot
     * from an assigned 0.
     */
    private val values = IntArray(COUNT)

    fun getValue(id: Int): Int = values[id]

    /**
     * Returns -1 when the peer never sent this setting, so callers can tell absence from a real
     * value.
     */
    fun getHeaderTableSize(): Int = if (flags and (1 shl HEADER_TABLE_SIZE) != 0) values[HEADER_TABLE_SIZE] else -1

    /**
     * Falls back to 0xffff (65535) when the setting is unassigned.
     */
    fun getMaxFrameSize(): Int = if (flags and (1 shl MAX_FRAME_SIZE) != 0) values[MAX_FRAME_SIZE] else 0xffff

    fun getMaxHeaderListSize(): Int = if (flags and (1 shl MAX_HEADER_LIST_SIZE) != 0) values[MAX_HEADER_LIST_SIZE] else Int.MAX_VALUE

    fun getInitialWindowSize(defaultValue: Int): Int = if (flags and (1 shl INITIAL_WINDOW_SIZE) != 0) values[INITIAL_WINDOW_SIZE] else defaultValue

    fun isSet(id: Int): Boolean = flags and (1 shl id) != 0

    /** Returns the number of settings that have values assigned.  */
    fun size(): Int = Integer.bitCount(flags)

    /** Writes `other` into this. Every value set in `other` is assigned.  */
    fun merge(other: Settings2) {
        // Only ids assigned in other are copied; ids unset there keep their current value here.
        for (i in 0 until COUNT) {
            if (other.isSet(i)) set(i, other.getValue(i))
        }
    }

    /**
     * Ids outside 0 until COUNT are ignored silently. Returns this for chaining, e.g. set(5,
     * 65535) sets flags bit 5 (value 32).
     */
    operator fun set(id: Int, value: Int): Settings2 {
        if (id in values.indices) {
            flags = flags or (1 shl id)
            values[id] = value
        }
        return this
    }

    companion object {
        /** Id of the setting read by [getHeaderTableSize].  */
        const val HEADER_TABLE_SIZE = 1

        /** Id of the setting read by [getMaxHeaderListSize].  */
        const val MAX_HEADER_LIST_SIZE = 4

        /** Id of the setting read by [getInitialWindowSize].  */
        const val INITIAL_WINDOW_SIZE = 5

        /** Id of the setting read by [getMaxFrameSize].  */
        const val MAX_FRAME_SIZE = 7

        /** Count of settings.  */
        internal const val COUNT = 10
    }
}
