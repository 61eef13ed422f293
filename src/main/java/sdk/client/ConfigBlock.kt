/*
 * Generic hook whose apply receives a builder of type T.
 */
package sdk.client

interface ConfigBlock<T> {
    fun apply(builder: T)
}
