/*
 * Publishes to a room target and returns the Publication; unpublish and dispose follow.
 */
package publication.api

import app.webrtc.session.RoomInfo as PublishTarget

interface Publisher {

    fun publish(target: PublishTarget): Publication

    fun unpublish()

    fun dispose()

}
