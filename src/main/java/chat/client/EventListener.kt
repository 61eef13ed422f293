/*
 * Callbacks for named events that carry a user profile, and for errors.
 */
package chat.client

import app.chat.request.UserProfile

interface EventListener {
    fun onEvent(name: String, profile: UserProfile)
    fun onError(error: Throwable)
}
