/*
 * Serializable record of whether snapshots are supported for a stream and requestor, with an
 * optional reason.
 */
package app.snapshot.model

import kotlinx.serialization.Serializable

@Serializable
class SnapshotSupported(
    val streamId: String,
    val requestor: SnapshotRequestor,
    val supported: Boolean,
    val reason: SnapshotErrorNotSupportedReason?,
)
