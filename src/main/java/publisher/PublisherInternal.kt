package publisher

import app.config.Labeled
import publication.api.Publication
import publication.api.Publisher

/**
 * A publication that the room drives: it publishes to a room, unpublishes and is disposed.
 */
internal interface PublisherInternal : Publication, Publisher {
    val user: Labeled
}
