/*
 * Data decoded from the upload policy endpoint; two properties are read from differently named
 * JSON keys.
 */
package app.fileshare.upload

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A fixed serial name keeps the serialized type name stable if the class is renamed or moved.
 */
@Serializable
@SerialName("com.privator.communication_center.file_share.upload.policy.AmazonTransferPolicy")
data class AmazonTransferPolicy(
    val key: String,
    val endpoint: String,
    @SerialName("url")
    val completeUrl: String,
    val policy: String,
    val userUploadId: String,
    @SerialName("amzHeaders")
    val headers: HashMap<String, String>
)
