package fileshare.okhttp;

/**
 * This is called after every write, so implementations should return quickly.
 */
public interface ProgressListener {
    /**
     * Called when bytes have been transferred.
     *
     * @param bytesRead number of bytes transferred, or -1 if the total is unknown
     * @param totalBytes total number of bytes, or -1 if unknown
     */
    void onProgress(long bytesRead, long totalBytes);
}
