/*
 * Fetches an upload policy from the server's policy endpoint, sending the stored token and the
 * upload type as a header.
 */
package app.fileshare.upload

import app.networking.transfer.TransferClient

class AmazonTransferPolicyProvider(
    private val url: String,
    private val type: String,
    private val token: String
) {

    /**
     * Token and header are set on the request before execute, which decodes the response into
     * AmazonTransferPolicy.
     */
    suspend fun getTransferPolicy(client: TransferClient): AmazonTransferPolicy =
        client.download("$url/connect/api/upload/policy")
            .setToken(token)
            .addHeader("uploadType", type)
            .execute(AmazonTransferPolicy::class)
            .response
}
