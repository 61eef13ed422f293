package http2

import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header
import okio.BufferedSource

/** Receives the events of the streams of a connection. */
interface StreamListener {
    /**
     * Invoked when the stream is reset.
     * @param streamId id of the reset stream.
     * @param errorCode reason of the reset.
     */
    fun onRstStream(streamId: Int, errorCode: ErrorCode)

    /**
     * Received headers that create a new stream, which typically represents a new request.
     * Returned boolean value indicates whether the stream was accepted or not.
     * @param streamId id of the new stream.
     * @param requestHeaders list of headers of the http request.
     * @return true if new stream was accepted, false otherwise
     */
    fun onRequest(streamId: Int, requestHeaders: List<Header>): Boolean

    /**
     * Received headers for a previously opened stream, which typically represent
     * the response to a previous request.
     * Returned boolean value indicates whether received headers were accepted or not.
     * @param streamId id of the previously opened stream.
     * @param responseHeaders list of headers received from peer's response.
     * @param last whether these are the last headers that will be received for that stream.
     * @return true if headers were accepted, false otherwise
     */
    fun onHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean

    /**
     * Received data for a previously opened stream, which typically represents part
     * of the data in some response body.
     * Returned boolean value indicates whether received data was accepted or not.
     * @param streamId id of the previously opened stream.
     * @param source contents of the data frame.
     * @param byteCount length of the contents of the data frame.
     * @param last whether this is the last data that will be received for that stream.
     * @return true if data were accepted, false otherwise
     */
    fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean


    /**
     * Use this where the connection needs a listener but the application doesn't act on stream
     * events.
     */
    companion object {
        /** Accepts every stream, headers and data, and ignores any data. */
        @JvmField
        val NONE: StreamListener = object : StreamListener {
            override fun onHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean = true
            override fun onRstStream(streamId: Int, errorCode: ErrorCode) = Unit
            // The data is discarded, but the byteCount bytes are still read off source rather than
            // left unread.
            override fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean) : Boolean {
                // Skip data received from the peer, it's ignored.
                source.skip(byteCount.toLong())
                return true
            }

            // Every new stream is accepted, so no request is ever refused here.
            override fun onRequest(streamId: Int, requestHeaders: List<Header>) = true
        }
    }
}
