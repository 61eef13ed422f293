package app.call.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Matrix
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.callclient.IncomingCallObserver
import app.config.Stream
import app.options.MediaMuteOptions
import app.streams.StreamSubscriberItem
import app.texture.TextureRendererCache
import app.webrtc.session.RoomToken
import call.CallOptions
import call2.Call2
import call2.IncomingCall
import com.mikepenz.fastadapter.FastAdapter
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.ui.FeaturedStreamsView
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.android_sdk.screen_sharing.notification.ScreenShareForegroundService
import licode.LicodeChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import room.Room
import subscriber2.SubscriberApi
import testing.SdkStandIn
import testing.publishCamera
import tool_configuration.call.CustomCallConfiguration
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The streams of alice's call screen: she calls bob, bob answers and publishes his camera into the
 * call's room (as his app would), and her screen features his stream, shows her own camera in the
 * small preview, rearranges when carol's stream comes and bob's goes, and zooms on a pinch.
 */
@RunWith(RobolectricTestRunner::class)
class CallStreamsTest {

    private val sdk = SdkStandIn()
    private val channels = mutableListOf<LicodeChannel>()
    private val rooms = mutableListOf<Room>()
    /** The streams bob's app is told of after he joined the room. */
    private val bobSees = CopyOnWriteArrayList<Stream>()

    @After
    fun tearDown() {
        channels.forEach { it.requestDisconnect() }
        rooms.forEach { it.leave() }
        sdk.stop()
    }

    /**
     * Alice's screen of her call to bob, answered, with bob's camera published into the room.
     * [options]: the call options of the SDK's tools; by default the app's own configuration.
     */
    private fun connectedCall(bobsMute: MediaMuteOptions? = null, options: CallOptions? = null): Pair<PrivatorCallActivity, LicodeChannel> {
        val ringing = CopyOnWriteArrayList<IncomingCall>()
        sdk.start { bob ->
            bob.addObserver(object : IncomingCallObserver {
                override fun onIncomingCall(call: IncomingCall) { ringing += call }
            })
        }
        sdk.startVideoCall("bob", tools = options?.let { { tools -> tools.withCall { it.setConfiguration(CustomCallConfiguration(optionSet = options)) } } })
        val screen = sdk.openCallScreen(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        sdk.waitFor("bob's phone ringing") { ringing.isNotEmpty() && screen.callController != null }
        ringing.single().answer()
        val presenter = screen.streamsPresenter
        sdk.waitFor("alice in the call's room") {
            presenter.call?.ongoingCall?.state == Call2.CallState.CONNECTED && runCatching { presenter.room!!.getRoomInfo() }.isSuccess
        }
        val bob = sdk.publishCamera(channels, "bob", presenter.room!!.getRoomInfo().roomId!!, bobsMute, bobSees)
        sdk.waitFor("bob's stream featured") { users(screen, R.id.featured_streams) == listOf("bob") }
        return screen to bob
    }

    @Test
    fun theConnectedCallFeaturesTheRemoteStreamAndShowsTheLocalPreview() {
        val (screen, _) = connectedCall()
        val preview = screen.findViewById<View>(R.id.small_local_preview)!!
        assertEquals(View.VISIBLE, preview.visibility)
        assertEquals("alice", (preview.findViewById<View>(R.id.small_local_stream)!!.tag as Stream).roomUser?.label)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.avatar)!!.visibility)
        // The app's own call configuration leaves screen sharing off.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.screen_share_button)!!.visibility)
    }

    /** Bob, in the call's room, gets alice's stream with her microphone's track, and her microphone mute on the controls as muted. */
    @Test
    fun theOtherSideGetsTheMicrophoneAndItsMute() {
        val (screen, _) = connectedCall()
        val bobs = Room(RoomToken(sdk.backend.rooms.createToken(screen.streamsPresenter.room!!.getRoomInfo().roomId!!, "bob"))).also { rooms += it }
        sdk.waitFor("alice's stream") { bobs.getPeerIds().any { it.roomUser?.label == "alice" } }
        val alice = bobs.getTrack(bobs.getPeerIds().single { it.roomUser?.label == "alice" }).also { (it as SubscriberApi).subscribe() }.peerId
        sdk.waitFor("alice's audio track") { alice.mediaStream?.audioTracks?.size == 1 }
        assertTrue(alice.hasAudio && !alice.audioMuted)
        screen.findViewById<View>(R.id.microphone_button)!!.performClick()
        sdk.waitFor("alice's microphone muted") { alice.audioMuted }
    }

    /** Alice's preview, nearly transparent until her camera's first frame, is then faded in. */
    @Test
    fun theLocalPreviewIsRevealedOnItsFirstFrame() {
        val (screen, _) = connectedCall()
        val preview = screen.findViewById<SmallLocalPreview>(R.id.small_local_preview)!!
        // The frame is flagged on the renderer's thread and the reveal then posted to the main thread.
        sdk.waitFor("alice's preview revealed") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallStreamsPresenter.animationDuration))
            preview.streamView.isRendering && preview.alpha == 1f && preview.streamView.alpha == 1f
        }
    }

    @Test
    fun aThirdParticipantGoesToTheThumbnailsAndTakesTheFeaturedPlaceWhenTheOtherLeaves() {
        val (screen, bob) = connectedCall()
        sdk.publishCamera(channels, "carol", screen.streamsPresenter.room!!.getRoomInfo().roomId!!)
        sdk.waitFor("carol's thumbnail") { users(screen, R.id.thumbnails) == listOf("carol") }
        assertEquals(listOf("bob"), users(screen, R.id.featured_streams))

        bob.requestDisconnect()
        sdk.waitFor("carol featured") { users(screen, R.id.featured_streams) == listOf("carol") }
        assertEquals(emptyList<String>(), users(screen, R.id.thumbnails))
    }

    @Test
    fun aStreamWithItsVideoPausedShowsTheAvatarInsteadOfTheVideo() {
        val (screen, _) = connectedCall(MediaMuteOptions(videoMuted = true))
        val featured = screen.findViewById<FeaturedStreamsView>(R.id.featured_streams)!!.leftRecyclerView.getChildAt(0)
        assertEquals(View.GONE, featured.findViewById<View>(R.id.stream_view)!!.visibility)
        assertEquals(View.VISIBLE, featured.findViewById<View>(R.id.user_image)!!.visibility)
    }

    @Test
    fun aPinchOnTheFeaturedStreamZoomsIt() {
        val (screen, _) = connectedCall()
        val featured = screen.findViewById<FeaturedStreamsView>(R.id.featured_streams)!!.leftRecyclerView.getChildAt(0)
        val zoom = TextureRendererCache.obtain(featured.findViewById<TextureView>(R.id.video)!!)
        pinch(featured)
        val values = FloatArray(9).also { zoom.getMatrix().getValues(it) }
        assertTrue("scale ${values[Matrix.MSCALE_X]}", values[Matrix.MSCALE_X] > 1f)
        assertTrue(zoom.saveState().hasZoomed())
    }

    /**
     * A tap on carol's thumbnail features her stream (beside bob's when two streams show, in its place
     * when one does), and hides the screen's controls.
     */
    @Test
    fun aTapOnAThumbnailFeaturesItsStream() {
        val (screen, _) = connectedCall()
        sdk.publishCamera(channels, "carol", screen.streamsPresenter.room!!.getRoomInfo().roomId!!)
        sdk.waitFor("carol's thumbnail") { users(screen, R.id.thumbnails) == listOf("carol") }
        val thumbnail = screen.findViewById<RecyclerView>(R.id.thumbnails)!!.getChildAt(0)
        val start = SystemClock.uptimeMillis()
        thumbnail.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, thumbnail.width / 2f, thumbnail.height / 2f, 0))
        thumbnail.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, thumbnail.width / 2f, thumbnail.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 1000L))
        sdk.waitFor("carol featured") { "carol" in users(screen, R.id.featured_streams) }
        assertTrue("carol" !in users(screen, R.id.thumbnails))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.bottom_anchor)!!.visibility)
    }

    /**
     * Alice shares her screen from her call screen (the SDK's tools allow it): Android hands the
     * media projection back, bob sees her screen stream, and the notification's Stop ends the share.
     */
    @Test
    fun theScreenSharedFromTheCallScreenIsStoppedFromItsNotification() {
        val app = RuntimeEnvironment.getApplication()
        val (screen, _) = connectedCall(options = CallOptions(screenShareEnabled = true))
        val share = screen.findViewById<View>(R.id.screen_share_button)!!
        assertEquals(View.VISIBLE, share.visibility)
        share.performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        sdk.waitFor("bob seeing alice's screen") { bobSees.any { it.screenshare && it.roomUser?.label == "alice" } }

        val started = generateSequence { shadowOf(app).nextStartedService }.last { it.component!!.className == ScreenShareForegroundService::class.java.name }
        val service = Robolectric.buildService(ScreenShareForegroundService::class.java, started).create().startCommand(0, 1).get()
        shadowOf(service).lastForegroundNotification!!.actions.single().actionIntent.send()
        sdk.waitFor("alice's screen unpublished") { bobSees.none { it.screenshare } }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).notificationShouldRemoved)
    }

    /** Users of the stream items shown in [rowId]: the thumbnail list or the featured lists. */
    private fun users(screen: PrivatorCallActivity, rowId: Int): List<String?> {
        val row = screen.findViewById<ViewGroup>(rowId)!!
        val lists = if (row is RecyclerView) listOf(row) else (0 until row.childCount).map { row.getChildAt(it) as RecyclerView }
        return lists.flatMap { list ->
            (0 until list.childCount).map {
                FastAdapter.getHolderAdapterItem<StreamSubscriberItem>(list.getChildViewHolder(list.getChildAt(it)))!!.userStream.stream.roomUser?.label
            }
        }
    }

    /** Two fingers put on the middle of [view] and spread apart. */
    private fun pinch(view: View) {
        val x = view.width / 2f
        val y = view.height / 2f
        val start = SystemClock.uptimeMillis()
        val fingers = Array(2) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun event(action: Int, time: Long, spread: Float, count: Int = 2): MotionEvent {
            val points = Array(count) { i -> MotionEvent.PointerCoords().apply { this.x = if (i == 0) x - spread else x + spread; this.y = y; pressure = 1f; size = 1f } }
            return MotionEvent.obtain(start, start + time, action, count, fingers, points, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 20f, count = 1))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or second, 10, 20f))
        for (step in 1..20) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10L + step * 10, 20f + step * 15))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or second, 220, 320f))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 230, 320f, count = 1))
    }
}
