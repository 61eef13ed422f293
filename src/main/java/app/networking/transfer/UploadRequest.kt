/*
 * Chainable upload request: add named fields and a progress callback, then call the suspend
 * execute for a string response.
 */
package app.networking.transfer

import fileshare.okhttp.ProgressListener

interface UploadRequest {
    suspend fun execute(): Result<String>
    fun setCallback(callback: ProgressListener): UploadRequest
    fun addField(name: String, value: String): UploadRequest
}
