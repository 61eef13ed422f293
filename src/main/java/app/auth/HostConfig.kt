package app.auth

import okhttp3.OkHttpClient
import logging.PriorityLogger

interface HostConfig {
    val logger: PriorityLogger?
    val appId: String
    /**
     * Compared by name in baseUrl, so any deployment named like Production is left out of the
     * host.
     */
    val deployment: Deployment
    val tracker: OkHttpClient
    val region: Region

    /**
     * The production deployment is left out of the host name.
     */
    val baseUrl: String
        get() = "https://cs${
            deployment.name.takeIf { it != Deployment.Production.name }
                ?.let { ".$it" }.orEmpty()
        }.${region.name}.videocall.example"
}
