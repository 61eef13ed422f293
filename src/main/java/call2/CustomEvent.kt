/*
 * Named call event with an optional payload, compared by value on both name and data.
 */
package call2

open class CustomEvent(var eventName: String, var data: Any?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomEvent) return false
        if (eventName != other.eventName) return false
        if (data != other.data) return false
        return true
    }

    override fun hashCode(): Int {
        // A null payload adds 0, so CustomEvent("x", null) hashes to "x".hashCode() * 31.
        return eventName.hashCode() * 31 + (data?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "CustomEvent(eventName='$eventName', data=$data)"
    }
}
