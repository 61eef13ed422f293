package logging

/**
 * Logger that passes on only the messages it is set up for. Each message carries the part of the
 * SDK it comes from, as a bit (sourceLevel: 1 peer connection, 2 audio, 4 subscriber, 16 capturer,
 * 32 video view, 64 WebRTC, 128 call, 256 call client, 2048 downloads, 4096 chat, 8192 SDK), and a
 * priority ([VERBOSE] to [ERROR]). A message is written to the matching log* sink when its bits
 * are all in [target] and its priority is at least [level]; a sourceLevel of 0 belongs to every
 * target.
 *
 * @param priority the bit mask of the sources to log, see [target]
 * @param minLevel the lowest priority that is logged, see [level]
 */
abstract class PriorityLogger @JvmOverloads constructor(
    private val priority: Int = ALL_SOURCES,
    private val minLevel: Int = VERBOSE,
) : Logger {

    /** Bit mask of the sources whose messages are logged. */
    open val target: Int
        get() = priority

    /** Lowest priority that is logged, from [VERBOSE] (everything) to [ERROR]. */
    open val level: Int
        get() = minLevel

    protected abstract fun logVerbose(tag: String, message: String)
    protected abstract fun logDebug(tag: String, message: String)
    protected abstract fun logInfo(tag: String, message: String)
    protected abstract fun logWarning(tag: String, message: String)
    protected abstract fun logError(tag: String, message: String)

    private fun isLoggable(sourceLevel: Int, messagePriority: Int): Boolean =
        messagePriority >= level && (sourceLevel and target) == sourceLevel

    fun verbose(sourceLevel: Int = 0, tag: String = DEFAULT_TAG, message: String) {
        if (isLoggable(sourceLevel, VERBOSE)) logVerbose(tag, message)
    }

    fun debug(sourceLevel: Int = 0, tag: String = DEFAULT_TAG, message: String) {
        if (isLoggable(sourceLevel, DEBUG)) logDebug(tag, message)
    }

    fun info(sourceLevel: Int = 0, tag: String = DEFAULT_TAG, message: String) {
        if (isLoggable(sourceLevel, INFO)) logInfo(tag, message)
    }

    fun warn(sourceLevel: Int = 0, tag: String = DEFAULT_TAG, message: String) {
        if (isLoggable(sourceLevel, WARN)) logWarning(tag, message)
    }

    fun error(sourceLevel: Int = 0, tag: String = DEFAULT_TAG, message: String) {
        if (isLoggable(sourceLevel, ERROR)) logError(tag, message)
    }

    override fun error(message: String) = error(0, DEFAULT_TAG, message)

    override fun info(prefix: String) = info(0, DEFAULT_TAG, prefix)

    companion object {
        const val VERBOSE = 0
        const val DEBUG = 1
        const val INFO = 2
        const val WARN = 3
        const val ERROR = 4

        /** Every source bit set. */
        const val ALL_SOURCES = -1

        const val DEFAULT_TAG = "PRIVATOR_SDK"
    }
}

/**
 * Logs [message] at debug priority.
 */
fun PriorityLogger.log(sourceLevel: Int = 0, tag: String = PriorityLogger.DEFAULT_TAG, message: String) =
    debug(sourceLevel, tag, message)
