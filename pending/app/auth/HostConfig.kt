package app.auth

import iq.d
import logging.PriorityLogger
import yr.y_2

interface HostConfig {
    val logger: PriorityLogger?
    val appId: String
    /**
     * Compared by name in baseUrl, so any deployment named like Production is left out of the
     * host.
     */
    val deployment: Deployment
    val tracker: y_2
    val region: Region

    /**
     * The production deployment is left out of the host name.
     */
    val baseUrl: String
        get() = "https://cs${
            deployment.name.takeIf { it != Deployment.Production.name }
                ?.let { it.d(".") }.orEmpty()
        }.${region.name}.videocall.example"
}
