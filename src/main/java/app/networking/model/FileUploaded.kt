/*
 * Serializable payload announcing an uploaded file by its URL, sender name and optional user
 * alias.
 */
package app.networking.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privator.android_sdk.call.networking.model.FileUploaded")
class FileUploaded(
    val url: String,
    val senderName: String,
    val userAlias: String?
)
