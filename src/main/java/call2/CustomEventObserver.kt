package call2

/**
 * Interface for CustomEventObserver objects that handle custom call events.
 *
 * Implementations of this interface can respond to specific custom events
 * emitted during a call, allowing for the execution of custom logic when
 * such events occur. The interface provides a method to handle the custom
 * event along with callbacks for success and error scenarios.
 */
interface CustomEventObserver {

    /**
     * Lists the event names this observer handles.
     */
    val eventNames: List<String>

    /**
     * Unlike sendCustomEvent, both callbacks are non-null here.
     */
    fun onCustomEvent(
        event: CustomEvent,
        onSuccess: (Any) -> Unit,
        onError: (String, String) -> Unit
    )
}
