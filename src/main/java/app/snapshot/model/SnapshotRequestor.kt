/*
 * Serializable data class that identifies a requestor by alias; two instances are equal when their
 * aliases match.
 */
package app.snapshot.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.sampleco.android_sdk.snapshot.networking.models.SnapshotRequestor")
data class SnapshotRequestor(val alias: String)
