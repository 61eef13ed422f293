package com.privator.android_sdk.call

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.R
import app.call.CallModuleImpl
import app.call.controls.updateCallInfo
import app.call.handlePermissionResult
import app.call.requestAudioVideoPermission
import app.call.viewmodel.SnapshotViewModel
import app.call.viewmodel.StreamsViewModel
import app.user.contacts.UserDetails
import call.CallModel
import call2.Call2
import call2.IncomingCall
import callstate.CallStateEvent
import capture.Capturer
import com.calmevo.collaboration_suite_phone_ui.buttons.CalmevoActionButton
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallInfoWidget
import com.privator.android_sdk.activities.BaseCallActivity
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import sdk.client.PrivatorSDK
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The call screen. It shows the call of the SDK's call module: the featured streams, the local
 * preview, the call info header and the controls. The collectors, actions and providers of this
 * package are its pieces.
 */
internal class PrivatorCallActivity : BaseCallActivity() {

    /**
     * The call model shown; null once the call has ended.
     */
    var callController: CallModel? = null
        private set

    /**
     * Snapshot requests waiting for their upload to finish, oldest first.
     */
    val pendingMessages: Queue<SnapshotViewModel.SnapshotRequest> = ConcurrentLinkedQueue()

    val captureManager: SnapshotViewModel by viewModels()

    lateinit var uiViewModel: StreamsViewModel
        private set

    var isInPip = false
        private set

    var hasCallEnded = false
        private set

    private var callState: CallStateEvent? = null
    private var remoteUserAlias: String? = null
    private var featuredStreamData: UserDetails? = null
    private var otherParticipants: List<UserDetails> = emptyList()
    private val viewCache = HashMap<Int, View?>()

    fun isEnabledFlag() = enabled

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
        PrivatorSDK.getInstance().registerListener(ModuleListener(this))
        bindControls()
        refreshCall()
    }

    /**
     * Shows the SDK's current call, or closes the screen when there is none.
     */
    fun refreshCall() {
        val callModel = (PrivatorSDK.getInstance().getCallModule() as? CallModuleImpl)?.currentCall
        if (callModel == null) {
            finish()
            return
        }
        callController = callModel
        hasCallEnded = false
        callModel.callState.onEach { refreshCallState2(this) }.launchIn(lifecycleScope)
        callModel.callState.filterNotNull().onEach { CallStateCollector(this).emit(CallStateEvent(it)) }.launchIn(lifecycleScope)
        if (callModel.ongoingCall?.isVideoEnabled == true) requestAudioVideoPermission()
        refreshCallState2(this)
    }

    /**
     * Drops the state of the call shown, so that the next call starts clean.
     */
    fun resetCallState() {
        callState = null
        featuredStreamData = null
        otherParticipants = emptyList()
        pendingMessages.clear()
        refreshCallState2(this)
    }

    private fun bindControls() {
        button(R.id.answer_button).setOnClickListener { (callController?.ongoingCall as? IncomingCall)?.answer() }
        button(R.id.hang_up_button).setOnClickListener { HangUpAction(this).invoke() }
    }

    private fun button(id: Int) = findViewById<CalmevoActionButton>(id)

    fun showControls() {
        findViewById<View>(R.id.bottom_anchor).visibility = View.VISIBLE
    }

    fun hideControlsWithAnimation() {
        val controls = findViewById<View>(R.id.bottom_anchor)
        controls.animate().alpha(0f).withEndAction { controls.visibility = View.GONE; controls.alpha = 1f }.start()
    }

    /**
     * Hangs up the call shown and closes the screen.
     */
    fun attachFileSharingFeature() {
        hasCallEnded = true
        callController?.ongoingCall?.hangup()
        refreshCallState2(this)
        finish()
    }

    fun openFileSharing() = showControls()

    fun showFileSharingDialog() = hideControlsWithAnimation()

    fun dismissNotification() = showControls()

    fun onCallInfoClicked() = showControls()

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

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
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

        @JvmStatic
        fun setCallState(activity: PrivatorCallActivity, state: CallStateEvent) {
            activity.callState = state
            refreshCallState2(activity)
        }

        /**
         * The state with the display names of [contacts] filled in, or null when none applies.
         */
        @JvmStatic
        fun buildParticipant(
            activity: PrivatorCallActivity,
            state: CallStateEvent,
            owner: PrivatorCallActivity,
            sdk: Any?,
            contacts: Iterable<UserDetails>
        ): CallStateEvent? = state.withUsers(contacts)

        /**
         * Shows the state of a call that is not the one this screen shows.
         */
        @JvmStatic
        fun onCallEventForwarded(activity: PrivatorCallActivity, owner: PrivatorCallActivity, state: CallStateEvent) =
            refreshCallState2(activity)

        /**
         * Refreshes the call info header from the call model and contacts.
         */
        @JvmStatic
        fun refreshCallState2(activity: PrivatorCallActivity) {
            val callModel = activity.callController
            activity.findViewById<CalmevoCallInfoWidget>(R.id.call_info)?.updateCallInfo(
                activity,
                callModel,
                callModel?.callState?.value,
                activity.contacts
            )
            val call = callModel?.ongoingCall
            val incoming = call is IncomingCall && call.state == Call2.CallState.RINGING
            activity.findViewById<View>(R.id.answer_button)?.visibility = if (incoming) View.VISIBLE else View.GONE
            if (call?.state == Call2.CallState.ENDED) activity.hasCallEnded = true
        }

        @JvmStatic
        fun restartCallView(activity: PrivatorCallActivity) = activity.recreate()

        @JvmStatic
        fun getRemoteUserAlias(activity: PrivatorCallActivity) = activity.remoteUserAlias

        @JvmStatic
        fun setFeaturedStreamData(activity: PrivatorCallActivity, user: UserDetails) {
            activity.featuredStreamData = user
        }

        @JvmStatic
        fun setOtherParticipants(activity: PrivatorCallActivity, users: List<UserDetails>) {
            activity.otherParticipants = users
        }

        @JvmStatic
        fun getRoomLayoutHolder(activity: PrivatorCallActivity) =
            if (activity::uiViewModel.isInitialized) activity.uiViewModel else null

        @JvmStatic
        fun updateParticipantsUi(activity: PrivatorCallActivity) {
            activity.contacts?.let { getRoomLayoutHolder(activity)?.setUsers(it) }
            refreshCallState2(activity)
        }

        /**
         * The name of the featured user: display name, or alias when none is set.
         */
        @JvmStatic
        fun getDisplayName(activity: PrivatorCallActivity) =
            activity.featuredStreamData?.let { it.displayName ?: it.userAlias } ?: activity.remoteUserAlias
    }
}
