package com.calmevo.collaboration_suite_utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    /**
     * Robolectric creates a manifest provider on first use of its authority, where Android creates it at app
     * start; the test asks for it as the system would.
     */
    @Test
    fun theStartupProviderRunsTheInitializersAtAppStart() {
        val app = RuntimeEnvironment.getApplication()
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")!!.close()
        assertEquals(app.packageName, ContextRetainer.context.packageName)
        assertEquals(app.packageName, HostAppInfo.name)
        assertEquals("com.example.flutter_resident/1.0 Host/${app.packageName}/${HostAppInfo.version} ${DeviceInfo}",
            IntegrationInfo.toString())
    }
}
