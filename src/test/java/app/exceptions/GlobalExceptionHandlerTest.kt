/*
 * Initializes the SDK under Robolectric and calls the default uncaught-exception handler it
 * installs directly. It then expects one broadcast with the unhandled-exception action carrying
 * that same throwable, and resets the SDK at the end.
 */
package app.exceptions

import app.auth.Deployment
import app.auth.Region
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.client.PrivatorSDK
import sdk.client.SdkConfiguration

/** The SDK's global exception handler, as initialize installs it, broadcasts an unhandled exception. */
@RunWith(RobolectricTestRunner::class)
class GlobalExceptionHandlerTest {

    @Test
    fun unhandledExceptionIsBroadcast() {
        val app = RuntimeEnvironment.getApplication()
        // Acquiring and closing this provider client makes Robolectric create the androidx-startup
        // provider, so its initializers run before initialize.
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")!!.close()
        PrivatorSDK.getInstance().initialize(SdkConfiguration.SdkConfigurationBuilder("app", Deployment.Sandbox, Region.Eu).build())
        val failure = IllegalStateException("unexpected")

        // Calling the handler directly leaves the test thread running.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), failure)

        val broadcast = shadowOf(app).broadcastIntents.single { it.action == BaseExceptionHandler.UNHANDLED_EXCEPTION_ACTION }
        assertEquals(failure, broadcast.getSerializableExtra(BaseExceptionHandler.THROWABLE_PAYLOAD))
        PrivatorSDK.getInstance().reset()
    }
}
