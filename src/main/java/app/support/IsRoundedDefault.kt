/*
 * Default lookup that reports any receiver as not rounded.
 */
package app.support

internal object IsRoundedDefault : (Any) -> Boolean {
    override fun invoke(v: Any) = false
}
