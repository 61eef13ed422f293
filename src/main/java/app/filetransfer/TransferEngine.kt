package app.filetransfer

import app.download.Downloader
import app.download.HttpDownloader
import app.fileshare.upload.AmazonTransferPolicyProvider
import app.networking.transfer.TransferClient
import app.auth.Deployment
import app.auth.HostConfig
import app.auth.Region
import com.privator.communication_center.file_share.FileTransferProvider
import fileshare.okhttp.OkHttpFileShareRequestFactory
import fileshare.okhttp.ProgressInterceptor
import logging.PriorityLogger
import session2.AmazonUploader
import session2.SessionManager
import okhttp3.OkHttpClient

/**
 * Transfer engine
 *
 * @property uploader [SessionManager]
 * @property downloader [Downloader]
 */
abstract class TransferEngine private constructor(val uploader: SessionManager, val downloader: Downloader) {

    /**
     * Auth token
     *
     * @property token [String]
     * @constructor Creates AuthToken internally
     */
    class AuthToken internal constructor(val token: String)

    /**
     * Transfer configuration shared by the engines
     *
     * @property httpStack [OkHttpClient]
     * @property logger [PriorityLogger]
     * @constructor Creates [TransferConfiguration] internally
     */
    class TransferConfiguration internal constructor(
            override val appId: String,
            environment: Deployment,
            override val region: Region,
            val httpStack: OkHttpClient,
            override val logger: PriorityLogger?,
    ) : HostConfig {

        override val deployment: Deployment = environment
        override val tracker: OkHttpClient = httpStack

        /**
         * Built once, on first use. OutputConfig and CacheConfig share this one client through
         * their defaults.
         */
        private val httpClient: TransferClient by lazy {
            // Passes a ProgressInterceptor through httpStack's newBuilder().addInterceptor(...).build() chain before
            // wrapping the result.
            OkHttpFileShareRequestFactory(
                    httpStack.newBuilder()
                            .addInterceptor(ProgressInterceptor())
                            .build()
            )
        }

        /**
         * Evaluated once. Later changes in FileTransferProvider are not seen.
         */
        private val cacheDirPath: String by lazy { FileTransferProvider.cacheDirPath() }

        /**
         * Evaluated once, like cacheDirPath.
         */
        private val outputDirPath: String by lazy { FileTransferProvider.outputDirPath() }

        /**
         * Created during construction, so httpClient and outputDirPath are resolved right away. It
         * must stay declared after those delegates. Otherwise their delegate fields would still be
         * unset when read.
         */
        var outputConfig = OutputConfig()
            /**
             * Only TransferConfiguration itself can replace it.
             */
            private set

        /**
         * Shares the same httpClient instance as outputConfig, since both resolve through one
         * lazy.
         */
        var cacheConfig = CacheConfig()
            private set

        /**
         * Resolve output directory path
         * @return [String]
         */
        private fun resolveOutputDirPath(): String {
            // Default argument for OutputConfig. The first call reads
            // FileTransferProvider.outputDirPath().
            return outputDirPath
        }

        /**
         * Resolve http stack
         * @return [TransferClient]
         */
        private fun resolveHttpStack(): TransferClient {
            // Default argument for both inner configs. It always returns the single lazily built
            // client.
            return httpClient
        }

        /**
         * Resolve cache directory path
         * @return [String]
         */
        private fun resolveCacheDirPath(): String {
            // Default argument for CacheConfig. The first call reads
            // FileTransferProvider.cacheDirPath().
            return cacheDirPath
        }

        /**
         * Output configuration
         * @property httpStack [TransferClient]
         * @constructor Creates [OutputConfig] internally
         */
        inner class OutputConfig internal constructor(val httpStack: TransferClient = resolveHttpStack(),
                                                      val outputDirPath: String = resolveOutputDirPath())

        /**
         * Cache configuration
         * @property httpStack [TransferClient]
         * @constructor Creates [CacheConfig] internally
         */
        inner class CacheConfig internal constructor(val httpStack: TransferClient = resolveHttpStack(),
                                                     val cacheDirPath: String = resolveCacheDirPath())

    }

    /**
     * File upload engine
     * @constructor Create [FileUploadEngine] internally
     */
    class FileUploadEngine internal constructor(authenticator: AuthToken, transferConfiguration: TransferConfiguration) : TransferEngine(AmazonUploader(transferConfiguration, AmazonTransferPolicyProvider(transferConfiguration.baseUrl, "file_upload", authenticator.token)), HttpDownloader(transferConfiguration))

    /**
     * Snapshot engine
     * @constructor Create [SnapshotEngine] internally
     */
    class SnapshotEngine internal constructor(authenticator: AuthToken, transferConfiguration: TransferConfiguration) : TransferEngine(AmazonUploader(transferConfiguration, AmazonTransferPolicyProvider(transferConfiguration.baseUrl, "snapshot", authenticator.token)), HttpDownloader(transferConfiguration))

    /**
     * Whiteboard engine
     * @constructor Create [WhiteboardEngine] internally
     */
    class WhiteboardEngine internal constructor(authenticator: AuthToken, transferConfiguration: TransferConfiguration) : TransferEngine(AmazonUploader(transferConfiguration, AmazonTransferPolicyProvider(transferConfiguration.baseUrl, "whiteboard", authenticator.token)), HttpDownloader(transferConfiguration))
}
