/*
 * Stream flags for audio mute, video mute and screen; each defaults false.
 */
package networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class StreamConfig(val audioMuted: Boolean = false, val videoMuted: Boolean = false, val screen: Boolean = false)
