package crash

/**
 * How far [CrashHandler.recover] goes to get the app going again after a crash.
 */
enum class RecoveryLevel {
    /** Restart the current activity. */
    LEVEL_ONE,

    /** Close the current activity. */
    LEVEL_TWO,

    /** Restart the app from its launcher activity. */
    LEVEL_THREE
}
