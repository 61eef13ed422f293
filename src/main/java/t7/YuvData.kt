package t7

/**
 * An NV21 frame handed to a frame processor: the bytes, the frame size and the rotation (degrees)
 * the frame is to be shown with.
 */
class YuvData(
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val rotation: Int
)
