package com.privator.android_sdk.call

import android.os.Bundle
import android.view.View
import android.net.Uri
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import app.call.viewmodel.SnapshotViewModel
import app.filetransfer.TransferEngine
import app.snapshot.model.SnapshotErrorNotSupportedReason
import app.snapshot.model.SnapshotErrorRequestReason
import app.snapshot.model.SnapshotRequest
import app.snapshot.model.SnapshotRequestHandler
import videocapture.SnapshotListener
import videocapture.SnapshotSource
import java.io.File
import java.util.Queue
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import androidx.appcompat.app.AlertDialog
import app.camera.CameraSessionManager
import audio.device.AppGraph
import audioroute.AudioRouteItem
import call.audio.AudioDevice
import app.R
import app.webrtc.session.RoomToken
import call.CallModel
import app.call.CallEventListener
import app.call.CallException
import app.call.handlePermissionResult
import app.call.requestAudioPermission
import app.call.requestAudioVideoPermission
import app.call.requestBluetoothPermission
import app.call.ui.CallViewActions
import app.notification.CallNotificationManager
import call.CallInfoHolder
import call2.Call2
import call2.CallType
import call2.CallBaseException
import call2.CallEventsObserver
import call2.IncomingCall
import capture.Capturer
import com.calmevo.collaboration_suite_phone_ui.buttons.CalmevoActionButton
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallInfoWidget
import com.privator.android_sdk.activities.BaseCallActivity
import app.user.contacts.UserDetails
import publication.api.Publication
import sdk.client.PrivatorSDK

/**
 * The call screen. It shows the current call of the SDK's call module: who is called or calling,
 * the call state in the call info header, and the answer and hang-up controls. It closes when the
 * call ends. The collectors, actions and providers of this package are its pieces.
 */
internal class PrivatorCallActivity : BaseCallActivity(), CallViewActions {

    /**
     * The call model shown; null until a call is found.
     */
    var callController: CallModel? = null
        private set

    var isInPip = false
        private set

    var hasCallEnded = false
        private set

    private var remoteUserAlias: String? = null
    private var featuredStreamData: UserDetails? = null
    private var otherParticipants: List<UserDetails> = emptyList()
    private val viewCache = HashMap<Int, View?>()
    private val moduleListener = ModuleListener(this)
    private val callObserver = CallObserver()
    // Recording indicator and snackbars, muted-by-admin snackbar, live pointers (notices job)
    private var notices: CallNoticesBinder? = null
    private val callStartListener = object : CallEventListener {
        override fun onCallStarted(call: CallInfoHolder) = runOnUiThread { refreshCall() }
        // The dial failed before its call was shown: the screen closes as for a failed call.
        override fun onCallError(call: CallInfoHolder, error: CallException) = runOnUiThread { if (callController == null) closeFailedDial() }
        override fun onCallConnected(call: CallInfoHolder) = Unit
        override fun onCallEnded(call: CallInfoHolder) = Unit
    }

    // Streams: the call's room, featured streams, thumbnails and the local preview.
    val streamsPresenter = app.call.ui.CallStreamsPresenter(this).also { lifecycle.addObserver(it); it.callHandler = this }

    fun isEnabledFlag() = enabled

    // File sharing in the call: the file picked through FilePickActivity uploads through FileTransferViewModel.
    val fileSharing = FileSharingFeature(this)
    fun openFileSharing() = fileSharing.open()
    fun attachFileSharingFeature() = fileSharing.attach()
    // The call's transfer list (FileTransferListDialog).
    fun showFileSharingDialog() = fileSharing.showList()
    // Screen sharing where the call's options allow it (the share's notification can stop it).
    val screenShare = ScreenShareFeature(this)

    /**
     * Looks a view up once and keeps it for the next calls.
     */
    fun findCachedViewById(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.activity_call)
        remoteUserAlias = intent.getStringExtra("INITIATOR_USER_ALIAS_KEY")
            ?: intent.getStringArrayListExtra("TARGET_USER_ALIASES_KEY")?.firstOrNull()
        PrivatorSDK.getInstance().registerListener(moduleListener)
        bindControls()
        val module = PrivatorSDK.getInstance().callModule
        val targets = intent.getStringArrayListExtra("TARGET_USER_ALIASES_KEY")
        // A launcher intent for a new call dials its targets; the screen shows the call once created. A screen
        // recreated (the module became ready) waits for the call it dialed.
        if (module != null && module.currentCall == null && targets != null) {
            module.addListener(callStartListener)
            if (savedInstanceState == null) module.dial(targets, intent.getStringExtra("CALL_TYPE")?.let { CallType.valueOf(it) } ?: CallType.AUDIO_VIDEO)
            else if (savedInstanceState.getBoolean("CALL_ENDED")) closeFailedDial()
        } else refreshCall()
        if (intent.getBooleanExtra("AUTOANSWER", false)) answer()
    }

    internal fun closeFailedDial() {
        hasCallEnded = true
        finish()
    }

    // A dial that failed before the screen was recreated closes the recreated screen too.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("CALL_ENDED", hasCallEnded)
    }

    /**
     * Shows the SDK's current call, or closes the screen when there is none.
     */
    fun refreshCall() {
        val callModel = PrivatorSDK.getInstance().callModule?.currentCall
        if (callModel == null) {
            finish()
            return
        }
        if (callModel !== callController) {
            callController?.ongoingCall?.removeCallEventsObserver(callObserver)
            callModel.ongoingCall?.addCallEventsObserver(callObserver)
            notices = CallNoticesBinder(this, callModel)
            // The call's media need their permissions before the streams capture.
            onRequestAction(callModel.ongoingCall?.options?.callType == CallType.AUDIO_VIDEO, null)
        }
        callController = callModel
        hasCallEnded = false
        refreshCallState2(this)
    }

    /**
     * Drops the state of the call shown, so that the next call starts clean.
     */
    fun resetCallState() {
        featuredStreamData = null
        otherParticipants = emptyList()
        refreshCallState2(this)
    }

    private fun bindControls() {
        button(R.id.answer_button)?.setOnClickListener { answer() }
        button(R.id.hang_up_button)?.setOnClickListener { HangUpAction(this).invoke() }
        bindCallControls()
    }

    // Call controls: microphone mute, camera off, camera switch, audio output picker, upgrade to video.
    private var microphoneMuted = false
    private var cameraOff = false

    /** The capturers of the local streams published into the call's room. */
    fun localCapturers(): List<Capturer> = callController?.callState?.value?.getParticipants().orEmpty().mapNotNull { it.capturer }

    private fun bindCallControls() {
        button(R.id.microphone_button)?.setOnClickListener {
            microphoneMuted = !microphoneMuted
            callController?.callState?.value?.setMediaEnabled(audio = !microphoneMuted, video = null)
            it.isActivated = microphoneMuted
        }
        button(R.id.camera_button)?.setOnClickListener {
            cameraOff = !cameraOff
            localCapturers().forEach { capturer -> capturer.video?.let(if (cameraOff) PauseVideoAction(capturer) else ResumeVideoAction(capturer)) }
            it.isActivated = cameraOff
        }
        button(R.id.switch_camera_button)?.setOnClickListener {
            localCapturers().forEach { (it.video?.capturer as? CameraSessionManager)?.withListener(null) }
        }
        button(R.id.audio_route_button)?.setOnClickListener { showAudioRoutes() }
        button(R.id.upgrade_video_button)?.setOnClickListener { callController?.ongoingCall?.upgradeCall() }
        button(R.id.screen_share_button)?.setOnClickListener { screenShare.toggle() }
    }

    /** Shows the upgrade to video while the call is an audio call that can be upgraded. */
    private fun updateCallControls() {
        val call = callController?.ongoingCall
        val upgradable = call?.options?.callType == CallType.AUDIO_UPGRADABLE && !call.isVideoEnabled
        findViewById<View>(R.id.upgrade_video_button)?.visibility = if (upgradable) View.VISIBLE else View.GONE
        // Screen sharing where the call's options allow it.
        val shareable = callController?.callConfiguration?.optionSet?.isScreenShareEnabled == true
        findViewById<View>(R.id.screen_share_button)?.visibility = if (shareable) View.VISIBLE else View.GONE
    }

    /** Lists the outputs of the call's audio session, the current one active; a pick routes the audio to it. */
    private fun showAudioRoutes() {
        val graph = AppGraph.instance
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val dialog = AlertDialog.Builder(this).setView(list).create()
        graph.registry?.getItems().orEmpty().filter { it !is AudioDevice.NoneDevice }.forEach { device ->
            val (type, name) = when (device) {
                is AudioDevice.EarpieceDevice -> AudioRouteItem.EarpieceRouteItem::class.java to R.string.audio_route_earpiece
                is AudioDevice.WiredHeadsetDevice -> AudioRouteItem.HeadsetRouteItem::class.java to R.string.audio_route_headset
                is AudioDevice.BluetoothDevice -> AudioRouteItem.BluetoothRouteItem::class.java to R.string.audio_route_bluetooth
                else -> AudioRouteItem.SpeakerRouteItem::class.java to R.string.audio_route_speaker
            }
            val item = AudioRouteItem.create(this, type, device.identifier, device.alias ?: getString(name), device == graph.outputDevice)
            list.addView(item.createView(list).apply { setOnClickListener {
                if (device is AudioDevice.BluetoothDevice) requestBluetoothPermission()
                graph.router?.route(device); dialog.dismiss() } })
        }
        dialog.show()
    }

    // Snapshot requests of the other side: the local camera's next frame is saved as a JPEG and
    // uploaded; each finished upload reports the oldest request waiting fulfilled (SnapshotCollector).
    val pendingMessages: Queue<SnapshotRequest> = ConcurrentLinkedQueue()
    val captureManager: SnapshotViewModel by lazy { ViewModelProvider(this)[SnapshotViewModel::class.java] }
    private var snapshotCall: Call2? = null

    /** Joins the snapshot requests of [call] with a snapshot upload engine for the SDK's host and the call client's token. */
    private fun attachSnapshots(call: Call2) {
        val sdk = PrivatorSDK.getInstance()
        val config = sdk.configuration ?: return
        val token = sdk.callModule?.callClient?.settings?.accessToken?.value ?: return
        if (snapshotCall === call) return
        snapshotCall = call
        val engine = TransferEngine.SnapshotEngine(TransferEngine.AuthToken(token),
            TransferEngine.TransferConfiguration(config.appId, config.deployment, config.region, config.tracker, config.logger))
        captureManager.attach(engine, call, object : SnapshotRequestHandler {
            override fun onSnapshotRequest(snapshotRequest: SnapshotRequest) = runOnUiThread { takeSnapshot(snapshotRequest) }
        })
        SnapshotCollector(engine, this).collect()
    }

    private fun takeSnapshot(request: SnapshotRequest) {
        val camera = localCapturers().firstOrNull()?.video?.capturer
        if (camera == null || cameraOff) return captureManager.reportSkipped(request, SnapshotErrorNotSupportedReason.NO_VIDEO)
        captureManager.reportSupported(request)
        val sender = PrivatorSDK.getInstance().session?.userId.orEmpty()
        val path = File(cacheDir, "snapshots/${UUID.randomUUID()}.jpg").path
        val failed = { captureManager.reportFailed(request, SnapshotErrorRequestReason.CAPTURE_FAILED) }
        camera.setCallback(object : SnapshotListener {
            override fun onSnapshotReady(snapshot: SnapshotSource) = snapshot.compressFullToFile(path, {
                pendingMessages.add(request)
                captureManager.startTransfer(this@PrivatorCallActivity, uri = Uri.fromFile(it), sender = sender)
            }, { failed() })
            override fun onSnapshotSaved(path: String) = failed()
        })
    }

    private fun button(id: Int) = findViewById<CalmevoActionButton>(id)

    /**
     * Answers the call shown when it is an incoming one.
     */
    fun answer() {
        (callController?.ongoingCall as? IncomingCall)?.answer { runOnUiThread { refreshCallState2(this) } }
    }

    /**
     * Hangs up the call shown and closes the screen.
     */
    fun hangUp() {
        hasCallEnded = true
        callController?.ongoingCall?.hangup()
        finish()
    }

    fun showControls() {
        findViewById<View>(R.id.bottom_anchor)?.visibility = View.VISIBLE
    }

    fun hideControlsWithAnimation() {
        val controls = findViewById<View>(R.id.bottom_anchor) ?: return
        controls.animate().alpha(0f).withEndAction { controls.visibility = View.GONE; controls.alpha = 1f }.start()
    }

    /** Takes the SDK's call notifications away. */
    fun dismissNotification() = CallNotificationManager.clearNotifications()

    /** A tap on the call info header shows or hides the controls, as a tap on the streams does. */
    fun onCallInfoClicked() = onTap()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, grantResults)
    }

    // The streams presenter's events (CallViewActions).
    override fun onTap() = if (findViewById<View>(R.id.bottom_anchor)?.visibility == View.VISIBLE) hideControlsWithAnimation() else showControls()
    override fun onPreviewReady() = refreshCallState2(this)
    override fun onPreviewHidden() = refreshCallState2(this)
    override fun onCallStarted() = refreshCall()
    override fun onCallPaused() = refreshCallState2(this)
    override fun onCallReset() = resetCallState()
    override fun onCallDismissed() = finish()
    override fun onCallEnded() {
        hasCallEnded = true
        refreshCallState2(this)
        finish()
    }

    /** Asks for the microphone, and the camera too when [isVideoEnabled]. */
    override fun onRequestAction(isVideoEnabled: Boolean, publication: Publication?) =
        if (isVideoEnabled) requestAudioVideoPermission() else requestAudioPermission()

    fun refreshCamera(capturer: Capturer) = refreshCallState2(this)

    fun onCallChanged(capturer: Capturer) = refreshCallState2(this)

    fun onCapturerStopped(capturer: Capturer) = refreshCallState2(this)

    fun reportCallError(capturer: Capturer, error: Throwable) = showErrorDialog(error.message ?: error.toString())

    override fun onContactsUpdated() = refreshCallState2(this)

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        isInPip = isInPictureInPictureMode
        refreshCallState2(this)
    }

    override fun onDestroy() {
        callController?.ongoingCall?.removeCallEventsObserver(callObserver)
        PrivatorSDK.getInstance().unregisterListener(moduleListener)
        PrivatorSDK.getInstance().callModule?.removeListener(callStartListener)
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Follows the call shown: each state change refreshes the screen, and the end of the call
     * closes it. The call reports on its own thread.
     */
    private inner class CallObserver : CallEventsObserver {
        override fun onRecordingStateChanged(call: Call2, recordingState: Call2.RecordingState) = Unit

        override fun onCallEnded(call: Call2, reason: Call2.CallEndReason) = runOnUiThread { closeEnded(call) }

        override fun onCallConnected() = runOnUiThread { refreshCallState2(this@PrivatorCallActivity) }

        override fun onCallStatusChanged(call: Call2, state: Call2.CallState) = runOnUiThread {
            refreshCallState2(this@PrivatorCallActivity)
            if (state == Call2.CallState.ENDED || state == Call2.CallState.FAILED) closeEnded(call)
        }

        override fun onCallError(call: Call2, exception: CallBaseException) = runOnUiThread { closeEnded(call) }

        // The call connected with the token of its room (streamsPresenter joins the room): the
        // screen takes the call's snapshot requests.
        override fun onCustomEvent(call: Call2, token: RoomToken) = runOnUiThread {
            if (call === callController?.ongoingCall) attachSnapshots(call)
        }

        private fun closeEnded(call: Call2) {
            if (call !== callController?.ongoingCall) return
            hasCallEnded = true
            refreshCallState2(this@PrivatorCallActivity)
            finish()
        }
    }

    companion object {

        /**
         * The call screen that is open, if any.
         */
        @JvmStatic
        var instance: PrivatorCallActivity? = null
            private set

        @JvmStatic
        fun getActivity() = instance

        @JvmStatic
        fun getSdkInstance(activity: PrivatorCallActivity) = PrivatorSDK.getInstance()

        @JvmStatic
        fun getRootView(activity: PrivatorCallActivity): View? = activity.findViewById(R.id.coordinator_layout)

        /**
         * Shows who is called or calling in the call info header with the call state under it, and
         * the answer button while an incoming call rings.
         */
        @JvmStatic
        fun refreshCallState2(activity: PrivatorCallActivity) {
            val call = activity.callController?.ongoingCall
            val state = call?.state
            val incoming = call is IncomingCall
            if (state == Call2.CallState.ENDED || state == Call2.CallState.FAILED) activity.hasCallEnded = true
            val status = when {
                activity.hasCallEnded || state == Call2.CallState.ENDING -> R.string.call_status_ended
                state == Call2.CallState.RINGING && incoming -> R.string.call_incoming_title
                state == Call2.CallState.DIALING || state == Call2.CallState.RINGING -> R.string.call_outgoing_title
                state == Call2.CallState.CONNECTED -> null
                else -> R.string.call_status_connecting
            }
            activity.findViewById<CalmevoCallInfoWidget>(R.id.call_info)?.apply {
                setTitle(getDisplayName(activity).orEmpty())
                setSubtitle(status?.let { activity.getString(it) }.orEmpty())
                if (status == null) setVisibleItems(CalmevoCallInfoWidget.Element.TITLE) {}
                else setVisibleItems(CalmevoCallInfoWidget.Element.TITLE, CalmevoCallInfoWidget.Element.SUBTITLE) {}
                // The recording indicator (notices job)
                recordingIndicator.visibility = if (activity.notices?.isRecording == true) View.VISIBLE else View.GONE
            }
            val ringing = incoming && state == Call2.CallState.RINGING
            activity.findViewById<View>(R.id.answer_button)?.visibility = if (ringing) View.VISIBLE else View.GONE
            activity.updateCallControls()
        }

        @JvmStatic
        fun restartCallView(activity: PrivatorCallActivity) = activity.recreate()

        /**
         * The other side of the call: the caller of an incoming call, the first callee of an
         * outgoing one; the alias the screen was opened with while no call is known.
         */
        @JvmStatic
        fun getRemoteUserAlias(activity: PrivatorCallActivity): String? {
            val info = activity.callController?.callInfo ?: return activity.remoteUserAlias
            val me = PrivatorSDK.getInstance().session?.userId
            return (listOf(info.caller) + info.receivers.orEmpty()).firstOrNull { it != me } ?: activity.remoteUserAlias
        }

        @JvmStatic
        fun setFeaturedStreamData(activity: PrivatorCallActivity, user: UserDetails) {
            activity.featuredStreamData = user
        }

        @JvmStatic
        fun setOtherParticipants(activity: PrivatorCallActivity, users: List<UserDetails>) {
            activity.otherParticipants = users
        }

        @JvmStatic
        fun updateParticipantsUi(activity: PrivatorCallActivity) = refreshCallState2(activity)

        /**
         * The name of the featured user, else of the other side of the call: display name, or
         * alias when none is set.
         */
        @JvmStatic
        fun getDisplayName(activity: PrivatorCallActivity): String? {
            activity.featuredStreamData?.let { return it.displayName ?: it.userAlias }
            val alias = getRemoteUserAlias(activity) ?: return null
            return activity.contacts?.find { it.userAlias == alias }?.displayName ?: alias
        }
    }
}
