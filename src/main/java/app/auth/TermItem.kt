/*
 * A named item, such as a required term, that can be acknowledged.
 */
package app.auth

interface TermItem {
    val name: String
    fun acknowledge()
}
