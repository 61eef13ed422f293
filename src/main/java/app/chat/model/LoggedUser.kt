/*
 * Serializable signed-in user model with a fixed SerialName. Only lastAccess may be missing from
 * the input, and it defaults to null. Without an equals override, instances compare by reference.
 */
package app.chat.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.android_chat_sdk.chat_service.model.LoggedUser")
class LoggedUser(
    val userId: String,
    val companyId: String,
    val createdAt: String,
    val lastAccess: String? = null,
    val channels: List<String>,
    val active: Boolean,
)
