package app.snapshot.model

/**
 * Told whether the other side of the call supports the snapshot asked of it.
 */
interface SnapshotCallback {
    fun onRequestReply(request: SnapshotRequest, supported: Boolean)
}
