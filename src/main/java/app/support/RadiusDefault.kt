/*
 * Default radius lookup that returns -1 for any receiver.
 */
package app.support

internal object RadiusDefault : (Any) -> Float {
    override fun invoke(v: Any) = -1f
}
