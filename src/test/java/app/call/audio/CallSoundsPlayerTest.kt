package app.call.audio

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import app.callclient.IncomingCallObserver
import audio.device.AppGraph
import audio.device.RunState
import call2.Call2
import call2.IncomingCall
import app.webrtc.session.RoomSession
import app.webrtc.session.RoomToken
import publication.api.PublisherState
import subscriber2.SubscriberApi
import com.privator.android_sdk.call.PrivatorCallActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import resources.R
import sdk.client.PrivatorSDK
import testing.SdkStandIn
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The call sounds as the SDK's call module plays them for alice's call screen: the dialing tone
 * loops while bob's phone rings, stops once he answers (the waiting tone loops while nobody sees
 * the stream yet, and stops once bob receives it), and hanging up plays one short tone, after which
 * the audio session is released.
 */
@RunWith(RobolectricTestRunner::class)
class CallSoundsPlayerTest {

    private val sdk = SdkStandIn()
    private val app = RuntimeEnvironment.getApplication()
    private val players = CopyOnWriteArrayList<Pair<MediaPlayer, ShadowMediaPlayer>>()

    @Before
    fun setUp() {
        // Each sound lasts half a second; the phone has an earpiece and a loudspeaker.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
    }

    @After
    fun tearDown() = sdk.stop()

    private fun source(resId: Int) = DataSource.toDataSource("android.resource://${app.packageName}/$resId")

    private fun sound(resId: Int) = players.single { it.second.dataSource == source(resId) }.first

    private fun playing() = players.filter { it.first.isPlaying }.map { it.first }

    /** Waits for [condition] while the sounds play on: a tone let finish ends once its time has passed. */
    private fun waitPlaying(what: String, condition: () -> Boolean) =
        sdk.waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    @Test
    fun soundsFollowTheCallFromDialingToHangUp() {
        val ringing = CopyOnWriteArrayList<IncomingCall>()
        sdk.start { bob -> bob.addObserver(object : IncomingCallObserver {
            override fun onIncomingCall(call: IncomingCall) { ringing += call }
        }) }
        sdk.startVideoCall("bob")
        val screen = Robolectric.buildActivity(PrivatorCallActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        sdk.waitFor("bob's phone ringing") { ringing.isNotEmpty() }
        sdk.waitFor("the dialing tone") { players.filter { it.first.isPlaying }.map { it.second.dataSource } == listOf(source(R.raw.call_dialing)) }
        val dialing = sound(R.raw.call_dialing)
        assertEquals(listOf(dialing), playing())
        assertEquals(true, dialing.isLooping)

        ringing.single().answer()
        val call = PrivatorSDK.getInstance().callModule!!.ongoingCall!!
        waitPlaying("the call connected") { call.state == Call2.CallState.CONNECTED && !dialing.isPlaying }
        waitPlaying("the waiting tone") { playing() == listOf(sound(R.raw.call_waiting)) }
        // Bob's app joins the call's room and subscribes to alice's stream.
        val alice = screen.streamsPresenter
        sdk.waitFor("alice's stream published") { alice.publisher?.state == PublisherState.PUBLISHED }
        val room = RoomSession.getOrCreate(RoomToken(sdk.backend.rooms.createToken(alice.room!!.getRoomInfo().roomId!!, "bob")))
        sdk.waitFor("alice's stream in bob's room") { room.getPeerIds().isNotEmpty() }
        (room.getTrack(room.getPeerIds().single()) as SubscriberApi).subscribe()
        waitPlaying("the waiting tone stopped") { playing().isEmpty() }

        screen.findViewById<View>(R.id.hang_up_button)!!.performClick()
        sdk.waitFor("the call ended") { call.state == Call2.CallState.ENDED }
        sdk.waitFor("the hang-up tone") { playing() == listOf(sound(R.raw.call_connected)) }
        assertFalse(sound(R.raw.call_connected).isLooping)
        assertEquals(RunState.RUNNING, AppGraph.instance.runState)
        // Once the tone has played out, nothing sounds and the audio session is released.
        waitPlaying("the audio session released") { AppGraph.instance.runState != RunState.RUNNING }
        assertEquals(emptyList<MediaPlayer>(), playing())
        room.leave()
    }
}
