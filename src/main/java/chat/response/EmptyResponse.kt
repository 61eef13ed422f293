/*
 * Serializable type with no properties, so it encodes as an empty object.
 */
package chat.response

import kotlinx.serialization.Serializable

@Serializable
internal class EmptyResponse
