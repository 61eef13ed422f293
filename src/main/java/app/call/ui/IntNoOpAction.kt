/*
 * Int callback that ignores its argument, for slots that need a listener with no reaction.
 */
package app.call.ui

internal object IntNoOpAction: (Int) -> Unit {
    override fun invoke(p1: Int) {}
}
