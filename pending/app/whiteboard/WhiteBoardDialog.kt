/*
 * Hosts a call's whiteboard in a bottom-sheet fragment and shows its web view, loading state and
 * upload progress. The outer WhiteBoardDialog keeps at most one sheet and creates it on demand;
 * show, showCall and dismiss all act on that sheet. startCall builds a WhiteboardController, swaps
 * it into the layout and attaches the recording and muted-participant snackbars, and the
 * controller's StateListener then drives visibility and reopens the sheet. onCreate registers an
 * image picker whose picked file goes to the engine's uploader; that upload's transfer events
 * update a progress layout and, on success, are sent to the whiteboard. Recording observers are
 * added and removed in onResume/onPause, tracked by a flag.
 */
package app.whiteboard

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.GetContent
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.call.CallModuleImpl
import app.call.device.DeviceTypes
import app.call.device.ParticipantUtils
import app.call.notifier.BaseCallParticipantMutedSnackbarNotifier
import app.call.recording.CallRecordingSnackbar
import app.filetransfer.FileInfo
import app.filetransfer.Transfer
import app.filetransfer.TransferEngine
import app.ui.utils.ContextUtils
import call2.Call2
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.intent.call.CallImpl
import com.calmevo.collaboration_suite_utils.ContextRetainer
import glass.GlassGestureDetector
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import resources.ResourceColors
import resources.ResourceIds
import resources.ResourceStrings
import java.lang.ref.WeakReference
import sdk.client.PrivatorSDK as SdkClient
import ui.ViewUtils

/**
 * Holds the single sheet instance that every other method here reads or replaces through
 * getDialog/setDialog.
 */
class WhiteBoardDialog : whiteboard.dialog.WhiteboardDialog<WhiteBoardDialog.WhiteboardBottomSheetDialog>() {
  private var sheet: WhiteboardBottomSheetDialog? = null

  private val TAG = "privatorWhiteBoardDialog"

  /**
   * With a null sessionId no arguments bundle is set, so the sheet relies on the id passed later
   * through startCall.
   */
  override fun newDialog(sessionId: String?): WhiteboardBottomSheetDialog = WhiteboardBottomSheetDialog().apply {
    sessionId?.let {
      arguments = Bundle().apply {
        putString("session_id", it)
      }
    }
  }

  override fun getDialog(): WhiteboardBottomSheetDialog? = sheet

  override fun getFragmentTag(): String = TAG

  override fun setDialog(dialog: WhiteboardBottomSheetDialog?) { sheet = dialog }

  /**
   * Returns this even when the sheet is already added or visible, in which case nothing else
   * happens.
   */
  fun show(activity: FragmentActivity, sessionId: String) = this.apply {
    if (sheet?.isAdded == true || sheet?.isVisible == true) return@apply
    if (sheet == null) setDialog(newDialog(sessionId))
    // Always replaces the arguments with a fresh bundle holding only the new session id, even for
    // an existing sheet, so onViewCreated reads the latest id.
    sheet!!.arguments = Bundle()
    sheet!!.requireArguments().putString("session_id", sessionId)

    showDialog(activity)
  }

  /**
   * Releases the sheet and then forgets it, so the next show or showCall builds a new sheet.
   */
  fun dismiss() {
    sheet?.release()
    setDialog(null)
  }

  /**
   * Creates the sheet without arguments if none exists; startCall stores the session id in a field
   * instead.
   */
  fun showCall(activity: FragmentActivity, call: Call2, sessionId: String, engine: TransferEngine.WhiteboardEngine?) {
    if (sheet == null) setDialog(newDialog())
    sheet!!.startCall(activity, call, sessionId, engine)
  }

  fun isShowing(): Boolean = sheet?.isAdded == true

  /**
   * Only dismisses when the sheet has a view, and allows state loss so it can run after the host
   * saved its state.
   */
  fun destroyView() {
    if (sheet?.view != null) {
      sheet?.dismissAllowingStateLoss()
    }
  }

  class WhiteboardBottomSheetDialog : whiteboard.dialog.WhiteboardDialog.WhiteboardDialogFragment() {

    /**
     * Weak so the sheet does not keep the activity alive; it is set only by startCall and read
     * when reopening the sheet.
     */
    private var activityRef: WeakReference<FragmentActivity>? = null
    private var sessionId: String? = null
    private var whiteboard: WhiteboardController? = null
    private var whiteboardEngine: TransferEngine.WhiteboardEngine? = null
    private var focusedView: View? = null
    private val viewCache = mutableMapOf<Int, View>()
    private var listener2: BaseCallParticipantMutedSnackbarNotifier? = null
    private var listener: CallRecordingSnackbar? = null
    /**
     * True while listener is registered as a recording observer; keeps onResume from adding it
     * twice and onPause from removing it twice.
     */
    private var observing = false
    private var pickImageLauncher: ActivityResultLauncher<String>? = null

    /**
     * Moves the focus highlight from the old view to the new one, but does nothing when the call
     * activity's isEnabledFlag() is false.
     */
    private val focusChangeListener = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
      if (PrivatorCallActivity.instance?.isEnabledFlag() == false) return@OnGlobalFocusChangeListener
      oldFocus?.run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) foreground = null else ViewUtils.clearFocusHighlight(this)
      }
      newFocus.setFocusedView()
    }

    private val webListener: WhiteboardController.StateListener = object : WhiteboardController.StateListener {
      override fun onStateChanged(state: WhiteboardController.ControllerState?) {
        applyLoadState(state)
      }

      override fun onOpened() {
        // Shows the sheet only if it is neither added nor showing, using the activity stored by
        // startCall.
        if (isAdded || dialog?.isShowing == true) return

        show(activityRef?.get()?.supportFragmentManager!!, "privatorWhiteBoardDialog")
      }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)

      // An argument id overrides the field; without arguments the id stored by startCall is kept.
      sessionId = arguments?.getString("session_id") ?: sessionId

      // Without an ongoing call there is nothing to draw on, so the sheet closes at once.
      if (callScreen()?.currentCall?.ongoingCall == null) {
        dismiss()
        return
      }

      callScreen()?.currentCall?.ongoingCall?.let { call ->
        activityRef?.get()?.run {
          startCall(this, call, sessionId!!, whiteboardEngine)
        }
      }

      // Any click on the menu item opens the image picker.
      menuItem!!.setOnMenuItemClickListener { onMenuItemSelected(it) }

      // bind any focusable views for google glass
      setupGlassOverlay()

      // bind the loading state of the whiteboard
      whiteboard?.let { applyLoadState(it.state) }
    }

    /**
     * Runs only on devices DeviceTypes.isGoogleGlass() accepts, where header and action views must
     * be able to take focus.
     */
    private fun setupGlassOverlay() {
      if (!DeviceTypes.isGoogleGlass()) return

      actionView!!.isFocusableInTouchMode = true
      headerView!!.isFocusableInTouchMode = true

      // The tag lookup keeps repeated onViewCreated calls from stacking more than one overlay.
      requireView().findViewWithTag<View>(GOOGLE_GLASS_OVERLAY) ?: run {
        val container = requireView() as ViewGroup
        val overlay = View(context)
        overlay.tag = GOOGLE_GLASS_OVERLAY

        val gestureDetector = GlassGestureDetector(requireActivity(), object : GlassGestureDetector.Listener {
          override fun onSwipe(gesture: GlassGestureDetector.Gesture?): Boolean {
            when(gesture) {
              GlassGestureDetector.Gesture.TAP -> lastFocusedView()?.performClick()
              GlassGestureDetector.Gesture.SWIPE_FORWARD -> actionView!!.requestFocus()
              GlassGestureDetector.Gesture.SWIPE_BACKWARD -> headerView!!.requestFocus()
              else -> return true
            }
            return true
          }
        })

        overlay.setOnTouchListener { v, ev -> onTouchGesture(gestureDetector, v, ev) }
        // -1 for both sizes means MATCH_PARENT, so the overlay covers the view and, since
        // onTouchGesture always returns true, takes every touch.
        container.addView(overlay, ViewGroup.LayoutParams(-1, -1))
      }
    }

    private fun onTouchGesture(gestureDetector: GlassGestureDetector, view: View?, ev: MotionEvent?): Boolean {
      if (ev == null) return true
      gestureDetector.onTouchEvent(ev)
      return true
    }

    /**
     * Ignores which item was passed and always requests any image type.
     */
    private fun onMenuItemSelected(item: MenuItem?): Boolean {
      pickImageLauncher?.launch("image/*")
      return true
    }

    override fun reloadWhiteboard() {
      whiteboard!!.reload()
    }

    /**
     * LOADED enables the menu and shows the web view. ERROR disables the menu and shows the error
     * without changing the web view. RETRY, null and any other state hide the web view and show
     * the progress bar.
     */
    private fun applyLoadState(state: WhiteboardController.ControllerState?) {
      when(state) {
        WhiteboardController.ControllerState.LOADED -> {
          menuItem?.isEnabled = true
          whiteboard?.webView?.visibility = View.VISIBLE
          loadingError?.visibility = View.GONE
          progressBar?.visibility = View.GONE
        }
        WhiteboardController.ControllerState.RETRY -> {
          whiteboard?.webView?.visibility = View.GONE
          loadingError?.visibility = View.GONE
          progressBar?.visibility = View.VISIBLE
        }
        WhiteboardController.ControllerState.ERROR -> {
          menuItem?.isEnabled = false

          loadingError?.visibility = View.VISIBLE
          progressBar?.visibility = View.GONE
        }
        else -> {
          whiteboard?.webView?.visibility = View.GONE
          loadingError?.visibility = View.GONE
          progressBar?.visibility = View.VISIBLE
        }
      }
    }

    /**
     * From API 23 the highlight is a foreground drawable, below that ViewUtils draws it; the
     * previous view is cleared first and a null receiver just clears.
     */
    private fun View?.setFocusedView() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        focusedView?.foreground = null
        this?.foreground = ContextCompat.getDrawable(requireContext(), ResourceColors.focused_view_overlay)
      } else {
        focusedView?.let { ViewUtils.clearFocusHighlight(it) }
        this?.let { ViewUtils.applyFocusHighlight(it) }
      }
      focusedView = this
    }

    /**
     * Any exception inside the runCatching block is swallowed, and the engine is stored even then.
     */
    fun startCall(activity: FragmentActivity, call: Call2, sessionId: String, engine: TransferEngine.WhiteboardEngine?) {
      activityRef = WeakReference(activity)
      this.sessionId = sessionId
      runCatching {
        // bind the webview of the whiteboard
        if (whiteboard == null) {
          // The controller is created once and kept across later calls, so its listener is
          // registered only once.
          whiteboard = WhiteboardController(webView = WebView(activity)).also { it.setListener(webListener) }
        }
        // The stub is swapped for the web view only while it is still present; without it no
        // snackbars or observers are set up.
        contentStub?.also {
          ViewUtils.replaceWith(it, whiteboard!!.webView)
          val container = coordinatorLayout!!
          // bind the call recording banner
          val callBanner = container.findViewById<View>(ResourceIds.recordingAnchorView)
          listener = callScreen()?.currentCall?.let { callModel ->
            CallRecordingSnackbar(callModel,
              container,
              CallRecordingSnackbar.SnackbarPosition.Whiteboard,
              displayPredicate = { isAdded })
            }?.apply {
            // Posted so the banner has been laid out; the margin is its height plus dp2px of 16f,
            // so a 48 px banner at a scale of 2 gives 48 + 32 = 80 px.
            callBanner.post { setTopMargin(callBanner.height + ContextUtils.dp2px(ContextRetainer.context, 16f)) }
          }

          // The muted notifier reads the current call from the SDK's call module cast to CallImpl,
          // not from callScreen().
          val callModel = SdkClient.instance.callModule!!.currentCall as CallImpl
          // bind the call banner for participant muted notifier
          val snackbarNotifier = BaseCallParticipantMutedSnackbarNotifier(
            callState = callModel,
            container = container,
            position = CallRecordingSnackbar.SnackbarPosition.Whiteboard,
            coroutineScope = lifecycleScope,
            displayPredicate = { isAdded },
            getAdminNameFromId = { id ->
              callModel.ongoingCall?.participants
                ?.findParticipant(id)
                ?.let { participant ->
                  val contacts = PrivatorCallActivity.instance?.contacts
                  // The name is formatted with the activity's contacts and the chat client, or the
                  // session store when there is no chat client.
                  val sdk = SdkClient.instance
                  ParticipantUtils.formatUserName(participant, contacts, sdk.chatClient ?: sdk.sessionStore)
                }
            },
          )
          snackbarNotifier.setOnDisplayed {
            callBanner.post { snackbarNotifier.updateTopMargin(callBanner.height + ContextUtils.dp2px(ContextRetainer.context, 16f)) }
          }
          listener2 = snackbarNotifier

          listener?.let { listener -> callScreen()?.currentCall?.addRecordingObserver(listener) }
          // Set even when no recording observer was added, so onResume will not try again until
          // onPause clears it.
          observing = true
        }
        // make the whiteboard not focusable when the call activity requires it
        if (PrivatorCallActivity.instance!!.isEnabledFlag()) {
          whiteboard!!.webView.isFocusable = false
          whiteboard!!.webView.isFocusableInTouchMode = false
        }
        // Only the first start passes the call to the controller; a later startCall just rebinds
        // views.
        if (!whiteboard!!.isStarted) {
          whiteboard!!.handleEvent(call)
        }
      }

      whiteboardEngine = engine
    }

    /**
     * The sheet is dismissed before the controller reference is dropped; afterwards the uploader
     * is disconnected and the muted notifier disposed.
     */
    fun release() {
      whiteboard?.release()
      whiteboard?.detach()

      dismiss()

      whiteboard = null
      whiteboardEngine?.uploader?.disconnect()
      listener2?.dispose()
    }

    fun lastFocusedView(): View? = focusedView

    override fun onPause() {
      super.onPause()

      if (!observing) return
      callScreen()?.currentCall?.removeRecordingObserver(listener!!)
      observing = false
    }

    override fun onResume() {
      super.onResume()

      uploadProgressLayout?.hide()

      if (observing) return
      val recordingListener = listener ?: return
      callScreen()?.currentCall?.let {
        it.addRecordingObserver(recordingListener)
        observing = true
      }
    }

    /**
     * Pending controller work is cancelled whenever the sheet closes, whatever closed it.
     */
    override fun onDismiss(dialog: DialogInterface) {
      super.onDismiss(dialog)

      whiteboard?.cancelPending()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)

      // Registered in onCreate because activity-result launchers must be registered before the
      // fragment is started.
      pickImageLauncher = registerForActivityResult(GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult

        whiteboardEngine?.uploader?.createSession(requireContext(), FileInfo.create(uri = uri, sender = SdkClient.instance.session!!.userId))

        lifecycleScope.launchWhenStarted {
          // Only events for the picked uri are handled; progress percent is progress * 100 / size,
          // so 512 of 2048 bytes gives 25.
          whiteboardEngine
            ?.uploader
            ?.events
            ?.filter { transfer -> transfer.info.uri == uri }
            ?.onEach { transfer ->
              when (val state = transfer.state) {
                is Transfer.TransferState.IdleState -> uploadProgressLayout?.showProgress(getString(ResourceStrings.file_upload_ongoing_title), getString(ResourceStrings.file_upload_ongoing_subtitle), 0f)
                is Transfer.TransferState.ProgressState -> uploadProgressLayout?.showProgress(getString(ResourceStrings.file_upload_ongoing_title), getString(ResourceStrings.file_upload_ongoing_subtitle), ((state.progress * 100f) / transfer.info.size))
                is Transfer.TransferState.SuccessState -> {
                  // The success event is handled by onEach before takeWhile ends the collection,
                  // so the upload is sent once and the flow then stops.
                  whiteboard?.sendUpload(state.uri.toString(), isFullscreen = false)
                  uploadProgressLayout?.hide()
                }
                is Transfer.TransferState.ErrorState, is Transfer.TransferState.CancelledState ->
                  uploadProgressLayout?.showError(getString(ResourceStrings.file_upload_error_title), getString(ResourceStrings.file_upload_error_subtitle))
                else -> {}
              }
            }
            ?.takeWhile { transfer -> transfer.state !is Transfer.TransferState.SuccessState }
            ?.launchIn(this)
        }
      }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      val view = super.onCreateView(inflater, container, savedInstanceState)!!
      // Added here and removed in both dismiss overrides, which also drop the remembered focused
      // view.
      view.viewTreeObserver.addOnGlobalFocusChangeListener(focusChangeListener)
      return view
    }

    override fun dismiss() {
      super.dismiss()
      focusedView = null
      coordinatorLayout?.viewTreeObserver?.removeOnGlobalFocusChangeListener(focusChangeListener)
    }

    override fun dismissAllowingStateLoss() {
      super.dismissAllowingStateLoss()
      focusedView = null
      coordinatorLayout?.viewTreeObserver?.removeOnGlobalFocusChangeListener(focusChangeListener)
    }

    override fun onDestroyView() {
      super.onDestroyView()
      clearViewCache()
    }

    /**
     * Null when the SDK's call module is not a CallModuleImpl, which makes the call checks above
     * treat it as having no call.
     */
    private fun callScreen(): CallModuleImpl? = SdkClient.instance.callModule as? CallModuleImpl

    private fun clearViewCache() { viewCache.clear() }

    companion object {
      const val GOOGLE_GLASS_OVERLAY = "google_glass_overlay"
    }
  }
}
