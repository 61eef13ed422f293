package errors

/**
 * Raised when a publisher is asked to publish what it can't, e.g. before a capturer is set.
 */
class PublishException(message: String) : RuntimeException(message)
