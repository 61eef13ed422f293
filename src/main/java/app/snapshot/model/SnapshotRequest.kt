/*
 * Serializable data class that pairs a stream identifier with a requestor; equality compares both
 * fields.
 */
package app.snapshot.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.sampleco.android_sdk.snapshot.networking.models.SnapshotRequest")
data class SnapshotRequest(val streamId: String, val requestor: SnapshotRequestor)
