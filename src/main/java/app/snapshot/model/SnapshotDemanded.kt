/*
 * Serializable message that carries the stream identifier and the requestor of a demanded
 * snapshot.
 */
package app.snapshot.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.sampleco.android_sdk.snapshot.networking.models.SnapshotDemanded")
class SnapshotDemanded(
    val streamId: String,
    val requestor: SnapshotRequestor,
)
