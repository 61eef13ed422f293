package app.exceptions

/**
 * The possible recover strategies
 */
enum class RecoverStrategy {
    /**
     * GlobalExceptionHandler performs no CrashHandler recovery for this value.
     */
    NO_OPERATION,
    RESTART_CURRENT_ACTIVITY,
    CLOSE_CURRENT_ACTIVITY,
    RESTART_APP
}
