/*
 * Supplies a user's access token asynchronously through a Callback.
 */
package sdk.client

interface AccessTokenProvider {
    fun provideAccessToken(userId: String, callback: Callback<String>)
}
