/*
 * Declares an empty module-internal singleton object that holds no state.
 */
package observer

internal object Holder
