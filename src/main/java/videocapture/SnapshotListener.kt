package videocapture

/**
 * An observer to get notified about a snapshot.
 */
interface SnapshotListener {
    /**
     * Called when a snapshot has been taken and its data is ready to be used.
     *
     * @param snapshot contains the current snapshot
     */
    fun onSnapshotReady(snapshot: SnapshotSource)

    /**
     * Called when a snapshot saved to path.
     *
     * @param path The path where the snapshot has been saved.
     */
    fun onSnapshotSaved(path: String)
}
