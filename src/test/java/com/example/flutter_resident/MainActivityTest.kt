/*
 * Drives MainActivity's method channel as the Dart side would. send() posts a MethodCall through
 * the activity engine's binary messenger on the channel name the activity handles, then turns the
 * reply into one string for each test to compare. The Bluetooth tests share the static
 * BluetoothChannel.socket, which @After clears so no socket carries into the next test.
 */
package com.example.flutter_resident

import android.Manifest
import android.bluetooth.BluetoothAdapter
import bluetooth.BluetoothChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Dart side's calls on MainActivity's channel, sent over the Flutter stand-in's messenger. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val mac = "00:11:22:AA:BB:CC"
    /**
     * Built and set up per test instance, which gives each test its own activity and
     * flutterEngine.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun send(method: String, vararg args: Pair<String, Any>): String {
        // Stays "none" unless a reply callback runs before send returns, so only replies made
        // synchronously count.
        var reply = "none"
        activity.flutterEngine.dartExecutor.binaryMessenger.send("samples.flutter.dev/calmevo", MethodCall(method, mapOf(*args)), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success:$result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    @After
    fun closeSocket() {
        BluetoothChannel.socket = null
    }

    @Test
    fun connectRepliesConnected() {
        assertEquals("success:connected", send("connect", "macAddress" to mac))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", send("openDoor"))
    }

    @Test
    fun startVideoCallWithoutTheUserToCallRepliesError() {
        assertEquals("error", send("startVideoCall", "userId" to "alice", "accessToken" to "token"))
    }

    @Test
    fun sendBeforeConnectionRepliesError() {
        assertEquals("error", send("send", "command" to "1"))
    }

    @Test
    fun commandBytesGoOverTheRfcommSocket() {
        // BLUETOOTH_CONNECT is granted and the adapter enabled before initBluetoothConnection
        // starts its connect path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

        assertEquals("success:", send("initBluetoothConnection", "macAddress" to mac))
        // The socket opens in the background task; bounded wait.
        var tries = 0
        // At most 50 rounds of 100 ms, idling the main looper so results posted by the background
        // task run.
        while (BluetoothChannel.socket?.isConnected != true && tries++ < 50) {
            shadowOf(activity.mainLooper).idle()
            Thread.sleep(100)
        }
        assertTrue(BluetoothChannel.socket!!.isConnected)

        assertEquals("success:", send("send", "command" to "F1"))
        val written = ByteArray(2)
        // The shadow socket's output sink holds what was written: exactly the two bytes of "F1",
        // with nothing before or after.
        val sink = shadowOf(BluetoothChannel.socket).outputStreamSink
        assertEquals(2, sink.available())
        sink.read(written)
        assertArrayEquals("F1".toByteArray(), written)
        // Runs whatever the send posted to the main thread before the test ends.
        shadowOf(activity.mainLooper).idle()
    }

    @Test
    fun aSendThatFailsOnAWorkerThreadShowsItsErrorOnTheUiThread() {
        // A dropped socket, and an address the adapter refuses, so the rebuilt socket fails too.
        BluetoothChannel.socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(BluetoothChannel.sppUuid).apply { close() }
        // An address the adapter refuses, so rebuilding the closed socket fails as well.
        val channel = BluetoothChannel(activity, "not an address")
        var failure: Throwable? = null
        val worker = Thread { channel.sendSignal("F1") }
        // Catches anything that escapes sendSignal on the worker thread; the test expects nothing
        // to escape.
        worker.setUncaughtExceptionHandler { _, error -> failure = error }
        worker.start()
        // The join is bounded at five seconds, so a hung send cannot stall the test.
        worker.join(5_000)
        // The toast is posted to the UI thread, so the main looper must run before its text is
        // read.
        shadowOf(activity.mainLooper).idle()
        assertEquals(null, failure)
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
    }
}
