/*
 * Describes a signed-in client: its user id, a suspend function that turns an expiry date into a
 * token, and observable flows of the current token and auth state. The state is a sealed tree with
 * three branches: unauthenticated (initial or failed with a reason), authenticating (started or
 * waiting on term agreement, with an attempt count), and authenticated (valid or refreshing).
 */
package app.auth

import kotlinx.coroutines.flow.StateFlow
import java.util.Date

interface AuthClient {

    val userId: String

    /**
     * Suspends; given an expiry date, it yields a Result that holds either the token string or a
     * failure.
     */
    val accessTokenProvider: suspend (expiresOn: Date) -> Result<String>

    val accessToken: StateFlow<String?>

    val state: StateFlow<AuthState>

    /**
     * The state of the auth client
     */
    sealed class AuthState {
        /**
         * The auth state when unauthenticated
         */
        sealed class Unauthenticated: AuthState() {
            companion object Initial: Unauthenticated() {
                override fun toString() = "UnAuthenticated"
            }
            data class Failed(val reason: String): Unauthenticated() {
                override fun toString() = "UnAuthenticated.Error($reason)"
            }
        }

        /**
         * The auth state when it's authenticating
         */
        sealed class Authenticating(private val attempt: Int): AuthState() {
            /**
             * Only returns the attempt count, which the constructor keeps private; it changes no
             * state.
             */
            fun acknowledge() = attempt
            override fun toString() = "Authenticating: attempt $attempt"
            class Started(attempt: Int): Authenticating(attempt)
            class RequiringTerms(attempt: Int, val requiredTerms: Array<Term>): Authenticating(attempt) {
                interface Term: TermItem {
                    val titleFieldText: String
                    val bodyFieldText: String

                    val agreeButtonText: String
                    val disagreeButtonText: String
                }

                /**
                 * Joins the term names with the default ", " separator, for example "a, b", and
                 * the text ends with a trailing space.
                 */
                override fun toString() = "Authenticating: requires ${requiredTerms.joinToString { it.name }} terms agreement on attempt=${acknowledge()} "
            }
        }

        /**
         * The auth state when authenticated
         */
        sealed class Authenticated: AuthState() {
            companion object Valid: Authenticated() {
                override fun toString() = "Authenticated"
            }
            /**
             * [Refreshing] state means that the [AuthClient] is authenticated
             * and is refreshing its authentication
             */
            data class Refreshing(val attempt: Int): Authenticated() {
                override fun toString() = "Authenticated.Refreshing: attempt $attempt"
            }
        }
    }

}
