/*
 * Single-method callback interface that hands a SnapshotRequest to an implementer to handle.
 */
package app.snapshot.model

interface SnapshotRequestHandler {
    fun onSnapshotRequest(snapshotRequest: SnapshotRequest)
}
