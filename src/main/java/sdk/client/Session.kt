/*
 * Value holding a user ID, its token provider and an optional observer.
 */
package sdk.client

data class Session (
    val userId: String,
    val accessTokenProvider: AccessTokenProvider,
    val sessionObserver: SessionObserver?
)
