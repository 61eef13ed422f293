package com.privator.android_sdk.call

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import backend.files.FileTransferBackend
import com.privator.android_sdk.activities.FilePickActivity
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.client.SdkConfiguration
import testing.SdkStandIn
import java.io.File
import kotlin.random.Random

/**
 * Alice, in a call with bob, picks a file from her call screen: the picker's result reaches the
 * screen, which uploads the file to the backend's file store.
 */
@RunWith(RobolectricTestRunner::class)
class FileSharingInCallTest {

    private val sdk = SdkStandIn()
    private val files = FileTransferBackend { sdk.backend.accounts.token(it) != null }
    private val filesServer = FileTransferBackend.start(files)

    @After
    fun tearDown() {
        sdk.stop()
        filesServer.stop(0)
    }

    @Test
    fun pickedFileUploadsFromTheCallScreen() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        sdk.start()
        // The library's host serves the upload policy from the file-transfer stand-in.
        val filesUrl = "http://127.0.0.1:${filesServer.address.port}".toHttpUrl()
        SdkConfiguration.defaultHttpStack = SdkConfiguration.defaultHttpStack!!.newBuilder().addInterceptor { chain ->
            val url = chain.request().url
            chain.proceed(if (!url.encodedPath.startsWith(FileTransferBackend.POLICY_PATH)) chain.request()
            else chain.request().newBuilder().url(url.newBuilder().scheme("http").host(filesUrl.host).port(filesUrl.port).build()).build())
        }.build()
        assertEquals("success", sdk.startVideoCall("bob"))
        val screen = sdk.openCallScreen(shadowOf(app).nextStartedActivity)
        sdk.waitFor("alice's call") { screen.callController?.ongoingCall != null }

        screen.openFileSharing()
        val pickerIntent = shadowOf(screen).nextStartedActivity
        assertEquals(FilePickActivity::class.java.name, pickerIntent.component?.className)
        val picker = Robolectric.buildActivity(FilePickActivity::class.java, pickerIntent).setup().get()
        val documents = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.intent.action)
        val bytes = Random(7).nextBytes(4_000)
        val picked = Uri.fromFile(File(app.filesDir, "picked.jpg").apply { writeBytes(bytes) })
        shadowOf(picker).receiveResult(documents.intent, Activity.RESULT_OK, Intent().setData(picked))

        sdk.waitFor("the file stored") { files.files.isNotEmpty() }
        assertArrayEquals(bytes, files.files.values.single().bytes)
    }
}
