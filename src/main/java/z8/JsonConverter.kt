/*
 * Defines the shared Json configuration and toElement, which turns arbitrary values into
 * JsonElements. Primitives map directly; arrays, lists and maps are converted recursively; enums
 * use their serial name; org.json types are reparsed from their text; other objects are built by
 * reflecting over their properties. Null results are dropped wherever they occur.
 */
package z8

import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Unknown keys are ignored, input is parsed leniently, and default values are written when
 * encoding.
 */
val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    encodeDefaults = true
    // Any, JSONObject and JSONArray are registered as contextual, so properties of those types
    // need @Contextual to use these serializers.
    serializersModule = SerializersModule {
        contextual(Any::class, AnySerializer)
        contextual(JSONObject::class, JSONObjectSerializer)
        contextual(JSONArray::class, JSONArraySerializer)
    }
}

/**
 * The shared [json] under the name callers use: JsonConverter.json, or JsonConverter.getJson()
 * from Java.
 */
object JsonConverter {
    @JvmStatic
    val json: Json
        get() = z8.json
}

/**
 * Nulls are dropped, so [1, null, 2] becomes [1, 2]. Only List reaches here; other Iterables such
 * as Set fall to the reflection branch.
 */
private fun fromIterable(array: Iterable<*>): JsonArray = JsonArray(
    array.mapNotNull { it.toElement() }
)

private fun fromArray(array: Array<*>): JsonArray = JsonArray(array.mapNotNull { it.toElement() })

@OptIn(InternalSerializationApi::class)
fun Any?.toElement(): JsonElement? = when (val value = this) {
    null -> null
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is String -> JsonPrimitive(value)
    is Array<*> -> fromArray(value)
    is List<*> -> fromIterable(value)
    is Map<*, *> -> fromMap(value)
    is JsonElement -> value
    is Enum<*> -> JsonPrimitive(value::class.serializer().descriptor.getElementName(value.ordinal))
    is JSONObject -> json.parseToJsonElement(value.toString())
    is JSONArray -> json.parseToJsonElement(value.toString())
    else -> JsonObject(
        buildMap {
            value::class.memberProperties
                .asSequence()
                .filter { it.annotations.find { it is Transient } == null }
                .forEach {
                    // A property whose getter throws or cannot be made accessible is left out
                    // silently.
                    runCatching {
                        it.isAccessible = true
                        val value = it.getter.call(value) ?: return@runCatching
                        put(
                            it.name, value.toElement() ?: return@runCatching
                        )
                    }
                }
        }
    )
}

private fun fromMap(mapping: Map<*, *>): JsonObject = JsonObject(
    mapping.mapNotNull {
        // Keys become their toString text and null values are dropped. If two keys print the same,
        // the later entry wins.
        it.value.toElement()?.let { value -> it.key.toString() to value }
    }.toMap()
)
