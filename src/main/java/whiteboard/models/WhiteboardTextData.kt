/*
 * Serializable text-edit payload where only text is publicly settable; private pathId and
 * layerName still serialize.
 */
package whiteboard.models

import kotlinx.serialization.Serializable

@Serializable
class WhiteboardTextData {
    private var pathId: String? = null
    private var layerName:String? = null
    var oldText: String? = null
        private set
    var text: String? = null
}
