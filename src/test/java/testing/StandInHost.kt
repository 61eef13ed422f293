package testing

import app.auth.Deployment
import app.auth.HostConfig
import app.auth.Region
import backend.StandInBackend
import com.calmevo.collaboration_suite_utils.DeviceInfo
import com.calmevo.collaboration_suite_utils.HostAppInfo
import com.calmevo.collaboration_suite_utils.IntegrationInfo
import logging.PriorityLogger
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment

/**
 * Runs the startup initialisers as androidx.startup does (IntegrationInfo after its dependencies),
 * registers [appId] with [users] on the backend, starts it, and returns a sandbox [HostConfig]
 * whose OkHttp client routes the library's host to the backend.
 */
fun StandInBackend.startWithHostConfig(appId: String, users: List<String>): HostConfig {
    val app = RuntimeEnvironment.getApplication()
    HostAppInfo().create(app)
    DeviceInfo().create(app)
    IntegrationInfo().create(app)
    accounts.addApp(appId)
    users.forEach { accounts.addUser(appId, it, displayName = it) }
    val sandbox = object : HostConfig {
        override val logger: PriorityLogger? = null
        override val appId = appId
        override val deployment = Deployment.Sandbox
        override val region = Region.Eu
        override val tracker: OkHttpClient get() = error("set below")
    }
    val http = OkHttpClient.Builder().addInterceptor(route(sandbox.baseUrl.removePrefix("https://"))).build()
    val config = object : HostConfig by sandbox {
        override val tracker = http
    }
    start(publicUrl = config.baseUrl)
    return config
}
