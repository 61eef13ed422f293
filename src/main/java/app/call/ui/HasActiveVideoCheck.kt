/*
 * Predicate that is true only when the item, its user stream and stream all exist and the stream
 * belongs to the local user.
 */
package app.call.ui

import app.call2.isLocalUser
import app.streams.StreamSubscriberItem

internal object HasActiveVideoCheck: (StreamSubscriberItem?) -> Boolean {

    override fun invoke(item: StreamSubscriberItem?) = item?.userStream?.stream?.isLocalUser == true

}
