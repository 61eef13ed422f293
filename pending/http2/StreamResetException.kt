package http2

import java.io.IOException

/**
 * The message embeds errorCode, which Java callers can also read directly as a field.
 */
class StreamResetException(@JvmField val errorCode: ErrorCode) : IOException("stream was reset: $errorCode")
