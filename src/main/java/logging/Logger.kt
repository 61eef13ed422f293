/*
 * Declares a logger contract with an error method and an info method.
 */
package logging

interface Logger {
    fun error(message: String)
    fun info(prefix: String)
}
