/*
 * Immutable client options built through ClientOptionsBuilder, which copies its
 * disableUnexpectedExceptionHandling flag, false by default, into the private constructor.
 */
package sdk.client

class ClientOptions private constructor(
    val disableUnexpectedExceptionHandling: Boolean
) {

    class ClientOptionsBuilder {

        private var disableUnexpectedExceptionHandling: Boolean = false

        fun build(): ClientOptions {
            return ClientOptions(
                disableUnexpectedExceptionHandling = disableUnexpectedExceptionHandling
            )
        }
    }
}
