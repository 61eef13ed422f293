package sdk.client

import app.auth.Deployment
import app.auth.HostConfig
import app.auth.Region
import logging.PriorityLogger
import okhttp3.OkHttpClient

/**
 * Immutable result of SdkConfigurationBuilder. Its HostConfig members are the builder's appId,
 * environment, region and HTTP stack.
 */
class SdkConfiguration private constructor(
    appId: String,
    environment: Deployment,
    region: Region,
    val toolsConfiguration: ToolsConfiguration,
    private val notificationListeners: NotificationListeners,
    httpStack: OkHttpClient,
    override val logger: PriorityLogger?,
    val options: ClientOptions,
) : HostConfig {

    override val appId: String = appId
    override val deployment: Deployment = environment
    override val region: Region = region
    override val tracker: OkHttpClient = httpStack

    class SdkConfigurationBuilder(
        private val appId: String,
        private val environment: Deployment,
        private val region: Region
    ) {

        private var toolsBuilder: ToolsConfiguration.ToolsConfigurationBuilder = ToolsConfiguration.ToolsConfigurationBuilder()
        private var notificationsBuilder: NotificationListeners.NotificationListenersBuilder = NotificationListeners.NotificationListenersBuilder()
        private var optionsBuilder: ClientOptions.ClientOptionsBuilder = ClientOptions.ClientOptionsBuilder()
        private var logger: PriorityLogger? = null
        private var httpStack: OkHttpClient? = null

        /**
         * Delegates to the lambda overload. Both change the same builder, so repeated calls add up
         * instead of replacing.
         */
        fun tools(builder: ToolsConfigurationBlock): SdkConfigurationBuilder {
            return tools { builder.apply(toolsBuilder) }
        }

        fun tools(lambda: (ToolsConfiguration.ToolsConfigurationBuilder) -> Unit): SdkConfigurationBuilder {
            lambda(toolsBuilder)
            return this
        }

        /**
         * Each call builds the notification listeners again, which registers them with
         * CallNotifier again. A missing httpStack becomes defaultHttpStack or a new OkHttpClient.
         */
        fun build() = SdkConfiguration(
            appId = appId,
            environment = environment,
            region = region,
            toolsConfiguration = toolsBuilder.build(),
            notificationListeners = notificationsBuilder.build(),
            httpStack = httpStack ?: defaultHttpStack ?: OkHttpClient(),
            logger = logger,
            options = optionsBuilder.build()
        )
    }

    companion object {
        /**
         * The setting for the HTTP stack of configurations built without one (null: a new
         * OkHttpClient each); the start sets it to route the library's host to the stand-in backend.
         */
        @JvmStatic
        var defaultHttpStack: OkHttpClient? = null
    }
}
