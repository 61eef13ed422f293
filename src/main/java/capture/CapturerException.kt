package capture

/**
 * Raised when a capturer's controller fails.
 */
class CapturerException(message: String) : RuntimeException(message)
