package crash

/**
 * Told by [CrashHandler] of each throwable that no thread caught.
 */
interface CrashCallback {
    fun onCrash(throwable: Throwable)
}
