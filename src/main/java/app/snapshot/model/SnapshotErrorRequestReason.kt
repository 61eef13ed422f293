/*
 * Serializable enum of three request error reasons, encoded by constant name, so renaming an entry
 * changes its encoded value.
 */
package app.snapshot.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.sampleco.android_sdk.snapshot.networking.models.SnapshotErrorRequestReason")
enum class SnapshotErrorRequestReason {
    GENERIC,
    CAPTURE_FAILED,
    UPLOAD_FAILED,
}
