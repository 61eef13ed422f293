/*
 * Runs alice's outgoing call to bob through SdkStandIn and checks file sharing in both directions.
 * The first test checks only the notification for a file bob announces with an upload:new custom
 * event. The second follows the whole path: the call screen starts FilePickActivity, which asks
 * for ACTION_OPEN_DOCUMENT, and a faked result carries a local file whose bytes must reach the
 * backend's file store. The transfer list rows then show that upload done, and bob's offer of the
 * same URL saved through DownloadsProvider. Bob's incoming calls are caught by an observer
 * registered in sdk.start's callback, into a CopyOnWriteArrayList since they arrive on another
 * thread.
 */
package com.privator.android_sdk.call

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.view.children
import call2.Call2
import call2.CustomEvent
import call2.IncomingCall
import app.callclient.IncomingCallObserver
import java.util.concurrent.CopyOnWriteArrayList
import testing.DownloadsProvider
import viewbinding.FileTransferItemBinding
import android.webkit.MimeTypeMap
import com.privator.android_sdk.activities.FilePickActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.SdkStandIn
import java.io.File
import kotlin.random.Random

/**
 * Alice, in a call with bob, picks a file from her call screen: the picker's result reaches the
 * screen, which uploads the file to the backend's file store; her transfer list shows it done, and
 * bob's shared file as a download she saves.
 */
@RunWith(RobolectricTestRunner::class)
class FileSharingInCallTest {

    private val sdk = SdkStandIn()
    private val files = sdk.backend.files

    @After
    fun tearDown() = sdk.stop()

    /** A file bob shares in the call (upload:new) is announced by the file notification: his name over the file's. */
    @Test
    fun aFileTheOtherSideSharesIsNotified() {
        val app = RuntimeEnvironment.getApplication()
        val ringing = CopyOnWriteArrayList<IncomingCall>()
        // Registering in the start callback puts the observer in place before alice dials, so
        // bob's ring is not missed.
        sdk.start { bob -> bob.addObserver(object : IncomingCallObserver { override fun onIncomingCall(call: IncomingCall) { ringing += call } }) }
        sdk.startVideoCall("bob")
        // startVideoCall queues the call screen's start; its intent opens the screen.
        val screen = sdk.openCallScreen(shadowOf(app).nextStartedActivity)
        sdk.waitFor("bob's phone ringing") { ringing.isNotEmpty() && screen.callController != null }
        screen.showFileSharingDialog()
        // single requires exactly one ring; bob answers it.
        val bobCall = ringing.single().apply { answer() }
        sdk.waitFor("bob in the call") { bobCall.state == Call2.CallState.CONNECTED }
        bobCall.sendCustomEvent(CustomEvent("upload:new", """{"url":"http://127.0.0.1/files/report.pdf","senderName":"bob","userAlias":"bob"}"""))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification is expected to carry senderName as title and report.pdf, the URL's last
        // path segment, as text.
        sdk.waitFor("bob's file notified") { notifications.allNotifications.any { shadowOf(it).contentTitle == "bob" && shadowOf(it).contentText == "report.pdf" } }
    }

    @Test
    fun pickedFileUploadsFromTheCallScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The picked file ends in .jpg; the mapping lets its type resolve in the test.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        val ringing = CopyOnWriteArrayList<IncomingCall>()
        sdk.start { bob -> bob.addObserver(object : IncomingCallObserver { override fun onIncomingCall(call: IncomingCall) { ringing += call } }) }
        assertEquals("success", sdk.startVideoCall("bob"))
        val screen = sdk.openCallScreen(shadowOf(app).nextStartedActivity)
        sdk.waitFor("alice's call") { screen.callController?.ongoingCall != null }

        screen.openFileSharing()
        // The screen itself starts the picker, so the intent is read from the screen's shadow.
        val pickerIntent = shadowOf(screen).nextStartedActivity
        assertEquals(FilePickActivity::class.java.name, pickerIntent.component?.className)
        val picker = Robolectric.buildActivity(FilePickActivity::class.java, pickerIntent).setup().get()
        // The picker asks the documents UI for a result; that request is answered below.
        val documents = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.intent.action)
        // Seed 7 makes the 4,000 bytes the same on every run.
        val bytes = Random(7).nextBytes(4_000)
        val picked = Uri.fromFile(File(app.filesDir, "picked.jpg").apply { writeBytes(bytes) })
        // Delivers RESULT_OK with the file's file: URI as data, as if the user chose it in the
        // documents UI.
        shadowOf(picker).receiveResult(documents.intent, Activity.RESULT_OK, Intent().setData(picked))

        sdk.waitFor("the file stored") { files.files.isNotEmpty() }
        // The backend must hold exactly one file, byte for byte the one picked.
        assertArrayEquals(bytes, files.files.values.single().bytes)

        // The call's transfer list shows the upload done.
        screen.showFileSharingDialog()
        val list = screen.fileSharing.list!!
        // The rows are rebound on each call, so each poll sees the list as it is drawn now.
        fun rows() = list.rows.children.map { FileTransferItemBinding.bind(it) }.toList()
        // A finished upload shows Success with the progress bar at 100.
        sdk.waitFor("the upload listed") { rows().any { it.thirdText.text == "Success" && it.progressIndicator.progress == 100 } }

        // Bob shares a file (upload:new): it shows as a download whose action saves it.
        val downloads = Robolectric.setupContentProvider(DownloadsProvider::class.java, "media")
        sdk.waitFor("bob's phone ringing") { ringing.isNotEmpty() }
        val bobCall = ringing.single().apply { answer() }
        sdk.waitFor("bob in the call") { bobCall.state == Call2.CallState.CONNECTED }
        // Bob re-announces the URL of alice's own upload, so the file he offers has the picked
        // bytes checked at the end.
        val url = screen.fileSharing.viewModel.uploads.values.single().uri.toString()
        bobCall.sendCustomEvent(CustomEvent("upload:new", """{"url":"$url","senderName":"bob","userAlias":"bob"}"""))
        sdk.waitFor("bob's file offered") { rows().any { it.secondText.text == "bob" && it.actionButton.visibility == View.VISIBLE } }
        // single requires one row from bob; its action button starts the save.
        rows().single { it.secondText.text == "bob" }.actionButton.performClick()
        sdk.waitFor("bob's file saved") { rows().any { it.secondText.text == "bob" && it.thirdText.text == "Success" } }
        // The saved entry's URI points into the media provider set up above, which maps it back to
        // a file.
        val saved = screen.fileSharing.viewModel.uploads.values.single { it.user == "bob" }.uri!!
        assertArrayEquals(bytes, downloads.fileOf(saved)!!.readBytes())
    }
}
