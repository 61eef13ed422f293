/*
 * Builds a new Json instance, configured by JsonConfigurer, on each call.
 */
package chat.client

import kotlinx.serialization.json.Json

internal object JsonProvider : () -> Json {

    override fun invoke() = Json(builderAction = JsonConfigurer)

}
