/*
 * Exercises the audio session that AppGraph starts, through Robolectric shadows. setUp fakes an
 * earpiece and a speaker, connectHeadset adds a bonded Bluetooth headset, and start builds the
 * session with a LastConnectedDeviceRoutingStrategy and the Recorder as observer. Each test then
 * routes or broadcasts and waits for the registry, the router or the AudioManager to show the
 * result. Work runs off the test thread, so waitFor idles the main looper and polls, while
 * waitForAdded also drains the default dispatcher. The last test wires a registry and router by
 * hand, without AppGraph.
 */
package audio.device

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.ParcelUuid
import org.robolectric.RuntimeEnvironment
import app.audio.routing.LastConnectedDeviceRoutingStrategy
import app.listener.AudioOutputDeviceRegistry
import app.support.ExecutorProvider
import audio.router.DisposableOutputRouter
import audio.router.RegistryAwareAudioOutputRouter
import audio.router.RouterException
import audio.router.RouterObserver
import audio.router.RouterObserverCollection
import audio.router.SystemCallRouteException
import call.audio.AudioDevice
import com.calmevo.collaboration_suite_utils.ContextRetainer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * The audio session as the call starts it: AppGraph creates the monitors, the registry and the
 * routers over Robolectric's AudioManager and Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner::class)
class AudioSessionTest {

    private lateinit var app: Application
    private lateinit var audioManager: AudioManager
    private lateinit var adapter: BluetoothAdapter
    /**
     * One Recorder per test instance, passed as the observer to every start().
     */
    private val events = Recorder()

    /**
     * Keeps only selections, routing failures and additions, in thread-safe lists because
     * callbacks arrive on the observers' thread; attach, detach and update events are ignored.
     */
    private class Recorder : AudioDeviceObserver {
        val selected = CopyOnWriteArrayList<AudioDevice>()
        val failures = CopyOnWriteArrayList<Pair<AudioDevice, RouterException>>()
        val added = CopyOnWriteArrayList<AudioDevice>()

        override fun onDeviceAttached(current: AudioDevice?, attachedAudioOutputDevice: AudioDevice, availableOutputs: List<AudioDevice>) = Unit
        override fun onDeviceDetached(current: AudioDevice?, detachedAudioOutputDevice: AudioDevice, availableOutputs: List<AudioDevice>) = Unit
        override fun onConnectionFailed(current: AudioDevice?, connectionFailedAudioOutputDevice: AudioDevice, routingException: RouterException, availableOutputs: List<AudioDevice>) {
            failures += connectionFailedAudioOutputDevice to routingException
        }
        override fun onDeviceSelected(current: AudioDevice?, selected: AudioDevice?, availableOutputs: List<AudioDevice>, isAutoSelection: Boolean) {
            // A null selection is not recorded, so selected.lastOrNull() is the last real device
            // chosen.
            selected?.let { this.selected += it }
        }
        override fun onDeviceAdded(current: AudioDevice?, addedDevice: AudioDevice?, availableOutputs: List<AudioDevice>) {
            // Null additions are skipped, so added.size counts real devices, which waitForAdded
            // relies on.
            addedDevice?.let { added += it }
        }
        override fun onDeviceUpdated(current: AudioDevice?, updatedAudioOutputDevice: AudioDevice, availableOutputs: List<AudioDevice>) = Unit
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        ContextRetainer().setContext(app)
        audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Robolectric reports only these two built-in outputs, which later appear in the registry
        // as the earpiece and loudspeaker items.
        shadowOf(audioManager).setOutputDevices(
            listOf(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
            )
        )
        adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    @After
    fun tearDown() {
        // Disposes the singleton's session after each test, then idles the main looper so that
        // anything dispose queued runs before the next test.
        AppGraph.instance.dispose()
        idle()
    }

    /**
     * idleFor moves Robolectric's clock forward 100 ms and runs the main-looper tasks due by then,
     * so short delayed posts fire too.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is real wall-clock time, since the awaited work runs on real threads; each
        // round idles, checks, then sleeps 10 ms.
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * The !! fails the test if start has not yet created the registry.
     */
    private fun items() = AppGraph.instance.registry!!.getItems()

    /**
     * Waits until [count] outputs are added and the router, told of each right after this observer
     * on the observers' thread, has routed on them, so that its reroute can't follow the test's own.
     */
    private fun waitForAdded(what: String, count: Int) {
        waitFor(what) { events.added.size >= count }
        // get() blocks until the empty task has run on ExecutorProvider.defaultDispatcher.
        ExecutorProvider.defaultDispatcher.submit { }.get()
    }

    /** A bonded hands-free headset, connected through the headset profile. */
    private fun connectHeadset(address: String = "00:11:22:33:44:55"): BluetoothDevice {
        // Scan and connect permissions are granted here;
        // scoOnlyRoutingRetriesThenReportsTheFailure omits them to get the SCO-only router.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance(address)
        val shadowDevice = Shadow.extract<ShadowBluetoothDevice>(device)
        shadowDevice.setName("Headset")
        // The headset advertises two service UUIDs, the second being AIRPODS_UUID.
        shadowDevice.setUuids(arrayOf(ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB"), AIRPODS_UUID))
        shadowOf(adapter).setBondedDevices(setOf(device))
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        shadowOf(headset).addConnectedDevice(device)
        // The same device is bonded on the adapter and connected on the HEADSET profile proxy.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        return device
    }

    /**
     * default goes to LastConnectedDeviceRoutingStrategy; when it is left as the loudspeaker, the
     * tests expect the loudspeaker to be selected first.
     */
    private fun start(bluetooth: Boolean = true, default: AudioDevice = AudioDevice.LoudspeakerDevice()) {
        AppGraph.instance.start(app, audioCallSessionOptions { session ->
            session.setOptions { options ->
                options.setEarpiece(true)
                options.setLoudspeaker(true)
                options.setWiredHeadset(true)
                // With bluetooth false, no Bluetooth discovery options are set at all; with true,
                // discovery runs with nearby-headset discovery off.
                if (bluetooth) options.setBluetoothHeadsetDiscoveryOptions { it.setDiscoverNearbyHeadsets(false) }
            }
            session.setRoutingStrategy(LastConnectedDeviceRoutingStrategy(default))
        }, events)
    }

    /**
     * Sends the system headset-plug broadcast: extra "state" 1 means plugged, 0 unplugged.
     */
    private fun plugWiredHeadset(state: Int) =
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state))

    @Test
    fun listsOutputsExternalFirstAndDropsAnUnpluggedHeadset() {
        connectHeadset()
        start()
        // The registry adds and then sorts on the observers' thread: wait for the sorted list.
        waitFor("headset, speaker and earpiece in order") {
            items().map { it::class } == listOf(AudioDevice.BluetoothDevice::class, AudioDevice.LoudspeakerDevice::class, AudioDevice.EarpieceDevice::class)
        }
        // The Bluetooth item's identifier is the address passed to connectHeadset.
        assertEquals("00:11:22:33:44:55", items().first().identifier)

        plugWiredHeadset(1)
        // A plugged headset takes the earpiece's place.
        waitFor("wired headset before the speaker, earpiece gone") {
            items().map { it::class } == listOf(AudioDevice.BluetoothDevice::class, AudioDevice.WiredHeadsetDevice::class, AudioDevice.LoudspeakerDevice::class)
        }

        plugWiredHeadset(0)
        // Both must hold: the wired headset is gone and the earpiece it displaced is back.
        waitFor("wired headset removed") { items().none { it is AudioDevice.WiredHeadsetDevice } && items().any { it is AudioDevice.EarpieceDevice } }
    }

    @Test
    fun routesBetweenLoudspeakerAndEarpieceAndRefusesDuringAPhoneCall() {
        start(bluetooth = false)
        // Waits for both built-in outputs and the router's own reroute, so the selection checked
        // next is final.
        waitForAdded("built-in outputs", 2)
        waitFor("loudspeaker selected") { AppGraph.instance.outputDevice is AudioDevice.LoudspeakerDevice }
        assertTrue(audioManager.isSpeakerphoneOn)
        // Routing switches the AudioManager into communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)

        // route() does not return the outcome; it is read from the Recorder.
        AppGraph.instance.router!!.route(items().first { it is AudioDevice.EarpieceDevice })
        waitFor("earpiece selected") { events.selected.lastOrNull() is AudioDevice.EarpieceDevice }
        assertFalse(audioManager.isSpeakerphoneOn)

        // MODE_IN_CALL marks a system phone call in progress, so the next route must fail with
        // SystemCallRouteException and leave the speaker off.
        audioManager.mode = AudioManager.MODE_IN_CALL
        AppGraph.instance.router!!.route(items().first { it is AudioDevice.LoudspeakerDevice })
        waitFor("route refused") { events.failures.isNotEmpty() }
        assertTrue(events.failures.single().second is SystemCallRouteException)
        assertFalse(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun routesToABluetoothHeadsetOnceScoIsUp() {
        connectHeadset()
        start(default = AudioDevice.EarpieceDevice())
        waitForAdded("earpiece, speaker and headset", 3)
        val headset = items().first { it is AudioDevice.BluetoothDevice }

        // SCO is reported on before routing so the Bluetooth route can succeed; the next test sets
        // it off to make the route fail.
        audioManager.isBluetoothScoOn = true
        AppGraph.instance.router!!.route(headset)
        waitFor("headset selected") { AppGraph.instance.outputDevice is AudioDevice.BluetoothDevice }
        val selected = AppGraph.instance.outputDevice as AudioDevice.BluetoothDevice
        assertEquals(headset.identifier, selected.identifier)
        // A successful route leaves the selected headset in PLAYING_AUDIO with the speakerphone
        // off.
        assertEquals(AudioDevice.BluetoothDevice.BluetoothState.PLAYING_AUDIO, selected.state)
        assertFalse(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun scoOnlyRoutingRetriesThenReportsTheFailure() {
        // Without the Bluetooth permissions the SCO-only router is used.
        shadowOf(adapter).setEnabled(true)
        // Only the headset profile state says connected; unlike connectHeadset, no device, bonding
        // or permission is set up.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED)
        start(bluetooth = false)
        waitForAdded("built-in outputs", 2)
        // The session's own first route (the loudspeaker) would otherwise stop the headset's routing.
        waitFor("loudspeaker selected") { AppGraph.instance.outputDevice is AudioDevice.LoudspeakerDevice }

        audioManager.isBluetoothScoOn = false
        // The device is built by hand, with identifier "sco" and alias "Headset"; with SCO off the
        // route ends in a failure sent to the Recorder.
        AppGraph.instance.router!!.route(AudioDevice.BluetoothDevice("sco").apply { alias = "Headset" })
        waitFor("failure reported") { events.failures.any { it.first is AudioDevice.BluetoothDevice } }
        // first picks the Bluetooth failure out of any others recorded.
        val (device, error) = events.failures.first { it.first is AudioDevice.BluetoothDevice }
        assertEquals(AudioDevice.BluetoothDevice.BluetoothState.FAILED, (device as AudioDevice.BluetoothDevice).state)
        assertEquals("Unable to connect bluetooth headset", error.message)
    }

    @Test
    fun takesAudioFocusForTheCallAndGivesItBack() {
        start(bluetooth = false)
        // The request is read right after start, with no waiting, so start must make it before
        // returning.
        val request = shadowOf(audioManager).lastAudioFocusRequest
        assertNotNull(request)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint)

        AppGraph.instance.dispose()
        // dispose must abandon the same request that was gained and set the mode back to normal,
        // also without waiting.
        assertEquals(request.audioFocusRequest, shadowOf(audioManager).lastAbandonedAudioFocusRequest)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    }

    @Test
    fun airPodsAdvertTurnsIntoTheHeadsetBatteryLevel() {
        // Fine location is granted as well, because the battery reading comes from a BLE scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val device = connectHeadset()
        start()
        waitFor("headset listed") { items().any { it is AudioDevice.BluetoothDevice } }

        // Apple's manufacturer id 76, prefix 07 19; byte 5 says the pods are in the case, byte 6
        // holds left 8 and right 6.
        val payload = ByteArray(27).also {
            it[0] = 0x07; it[1] = 0x19; it[5] = 0x00; it[6] = 0x86.toByte()
        }
        // Length 30 covers the type byte, the two-byte manufacturer id and the 27-byte payload;
        // 0xFF is the manufacturer-specific data type.
        val record = byteArrayOf(30, 0xFF.toByte(), 0x4C, 0x00) + payload
        // ScanRecord.parseFromBytes is hidden API, so it is called by reflection; -50 is the RSSI
        // and 0 the timestamp.
        val result = ScanResult(device, ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, record) as ScanRecord, -50, 0L)
        // The result can be delivered only after the session has started a scan and registered its
        // callback.
        waitFor("scan started") { shadowOf(adapter.bluetoothLeScanner).activeScans.isNotEmpty() }
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)

        // The pod levels 8 and 6 from the advert must show up as signalLevel 70 on the headset
        // item.
        waitFor("battery level") { (items().first { it is AudioDevice.BluetoothDevice } as AudioDevice.BluetoothDevice).signalLevel == 70 }
    }

    /** Outputs listed before the router's first (NoneDevice) route completes, with no current output yet, are routed without a crash. */
    @Test
    fun outputsListedBeforeTheFirstRouteCompletesAreRouted() {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions that no other handler catches, on any thread, are collected here instead of
        // ending the run, so the test can assert there were none.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
        try {
            val routed = CopyOnWriteArrayList<AudioDevice>()
            // A bare registry and router with no AppGraph, so the inner router's route can be kept
            // from ever reporting back.
            val registry = AudioOutputDeviceRegistry()
            // A route that never completes: the registry's current item stays unset.
            RegistryAwareAudioOutputRouter(registry, object : DisposableOutputRouter<AudioDevice> {
                // Any read of observers throws, and the exception would land in crashes and fail
                // the test.
                override val observers: RouterObserverCollection<AudioDevice> get() = throw UnsupportedOperationException()
                override fun route(item: AudioDevice) { routed += item }
                override fun addObserver(observer: RouterObserver<AudioDevice>) = Unit
                override fun dispose() = Unit
            }, LastConnectedDeviceRoutingStrategy(AudioDevice.LoudspeakerDevice()))
            // Three outputs are added in turn while no route has completed.
            listOf(AudioDevice.LoudspeakerDevice(), AudioDevice.EarpieceDevice(), AudioDevice.WiredHeadsetDevice()).forEach { registry.add(it) }
            waitFor("the wired headset routed") { routed.lastOrNull() is AudioDevice.WiredHeadsetDevice }
            // routed[0] is the router's first route, the NoneDevice one, so the loudspeaker comes
            // second.
            assertTrue(routed[1] is AudioDevice.LoudspeakerDevice)
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            // The previous handler is restored even when an assertion fails, so later tests keep
            // it.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    private companion object {
        val AIRPODS_UUID: ParcelUuid = ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a")
    }
}
