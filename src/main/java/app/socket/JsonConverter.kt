package app.socket

import z8.json
import kotlinx.serialization.serializer
import org.json.JSONObject

/**
 * The result is either a JSONObject or the original value unchanged, so callers must handle both.
 */
internal fun Any?.toJson(): Any = toJsonObject()

// Falls back to the value itself when it cannot be turned into a JSONObject
private fun Any?.toJsonObject(): Any {
    // null becomes an empty JSONObject, not JSON null.
    if (this == null) return JSONObject()
    if (this is String) {
        return runCatching { JSONObject(this) }.getOrDefault(this)
    }
    return runCatching {
        // Uses the serializer of the runtime class; a type without one throws and the value is
        // returned as it is.
        JSONObject(json.encodeToString(serializer(this.javaClass), this))
    }.getOrDefault(this)
}
