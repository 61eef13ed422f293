/*
 * Serializable notification kind, with CHAT and CALL encoded and decoded as "chat" and "call".
 */
package app.notification.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privator.android_sdk.notification.models.NotificationResponseType")
enum class NotificationResponseType {
    @SerialName("chat") CHAT,@SerialName("call") CALL
}
