/*
 * Selector that maps a TermItem to its name as a CharSequence.
 */
package app.calls

import app.auth.TermItem

private object ErrorNameSelector : (TermItem) -> CharSequence {
    override fun invoke(item: TermItem): CharSequence = item.name
}
