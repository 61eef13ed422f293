/*
 * Serializable failure message that holds the stream identifier, the requestor and a
 * SnapshotErrorRequestReason for the failure.
 */
package app.snapshot.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.sampleco.android_sdk.snapshot.networking.models.SnapshotRequestFailed")
class SnapshotRequestFailed(
    val streamId: String,
    val requestor: SnapshotRequestor,
    val reason: SnapshotErrorRequestReason,
)
