/*
 * Serializable enum of three not-supported reasons; each entry is encoded by its constant name, so
 * renaming one changes its encoded value.
 */
package app.snapshot.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.sampleco.android_sdk.snapshot.networking.models.SnapshotErrorNotSupportedReason")
enum class SnapshotErrorNotSupportedReason {
    NOT_IMPLEMENTED,
    NO_VIDEO,
    MUTED_VIDEO,
}
