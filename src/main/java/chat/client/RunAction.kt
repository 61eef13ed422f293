package chat.client

/**
 * The action to run the passed action
 *
 * @param action the action to be executed
 *
 * @suppress
 */
internal class RunAction(private val action: () -> Unit) : () -> Unit {
    /**
     * Wraps an action so it can be passed as a separate callback.
     */
    override fun invoke() = action.invoke()
}
