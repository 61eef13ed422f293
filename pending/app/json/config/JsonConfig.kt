package app.json.config

import kotlinx.serialization.json.Json

/**
 * Shared Json instance; reuse it rather than building one per call.
 */
val json =
	Json {
		ignoreUnknownKeys = true
		isLenient = true
	}
