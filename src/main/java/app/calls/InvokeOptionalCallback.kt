package app.calls

private class InvokeOptionalCallback(
    private val callback: (() -> Unit)?,
) : () -> Unit {
    /**
     * Calls [callback] if one was provided; a no-op when it is null.
     */
    override fun invoke() {
        // The callback runs synchronously within this call.
        callback?.invoke()
    }
}
