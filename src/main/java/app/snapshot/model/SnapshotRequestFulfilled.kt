/*
 * Serializable message for a fulfilled request that holds the stream identifier, the requestor,
 * the snapshot URL as a plain string and an upload identifier.
 */
package app.snapshot.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.sampleco.android_sdk.snapshot.networking.models.SnapshotRequestFulfilled")
class SnapshotRequestFulfilled(
    val streamId: String,
    val requestor: SnapshotRequestor,
    val snapshotUrl: String,
    val userUploadId: String,
)
