/*
 * Serializable paging direction whose two constants encode as the strings "backwards" and
 * "forward".
 */
package app.chat.request2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class GetMessageDirection {
    @SerialName("backwards")
    BACKWARDS,

    @SerialName("forward")
    FORWARD,
}
