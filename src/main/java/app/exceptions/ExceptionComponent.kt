package app.exceptions

/**
 * Component which registered [BaseExceptionHandler] passes exceptions to
 */
interface ExceptionComponent {

    /**
     * Recover using the defined [RecoverStrategy] from the exception passed as parameter.
     *
     * @param strategy a recover strategy
     * @param throwable a throwable to recover from
     */
    fun recover(strategy: RecoverStrategy, throwable: Throwable)

    /**
     * @param throwable a throwable to be handled
     * @return a recover strategy for the specific exception passed as parameter.
     */
    fun strategyFor(throwable: Throwable): RecoverStrategy

    /**
     * @param throwable a throwable to check if handles
     * @return if it can handle the exception or not depending on the implementation.
     */
    fun canHandle(throwable: Throwable): Boolean
}
