/*
 * Serializable event that carries only the user alias of the participant it concerns.
 */
package app.networking.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privator.android_sdk.call.networking.model.MuteParticipantEvent")
data class MuteParticipantEvent(val userAlias: String)
