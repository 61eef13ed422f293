/*
 * States a publisher can report, from unpublished through publishing to disposal or failure.
 */
package publication.api

enum class PublisherState {
    UN_PUBLISHED,
    PUBLISHING,
    PUBLISHED,
    UN_PUBLISHING,
    DISPOSED,
    FAILED
}
