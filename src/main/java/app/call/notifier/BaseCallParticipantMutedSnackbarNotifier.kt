/*
 * Watches the local user's participant in the ongoing call and shows a top-anchored snackbar
 * naming the admin each time its admin-mute flow emits a non-null value. Collection starts when
 * the object is built, runs in the given scope and stops on cancelObserver. show checks that the
 * root view is visible and that neither the call nor the ongoing call has ended, then checks
 * displayPredicate, builds the snackbar and posts its enqueue to SnackbarManager. updateTopMargin
 * changes the same layout params that every snackbar built here uses.
 */
package app.call.notifier

import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import app.call.controls.SnackbarManager
import app.call.controls.SnackbarManager.SnackbarPosition
import app.call.device.isAudioMutedByAdmin
import app.snackbar.AppSnackbar
import call.CallModel
import call.CallModel.CallStatus
import call2.Call2.CallState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import sdk.client.PrivatorSDK as ClientSdk

internal open class BaseCallParticipantMutedSnackbarNotifier(
    val call: CallModel,
    val rootView: CoordinatorLayout,
    private val position: SnackbarPosition,
    private val scope: CoroutineScope,
    val displayPredicate: (() -> Boolean)?,
    val getAdminDisplayName: ((String) -> String)?
) {

    companion object {
        private const val DURATION_MS = 5000
    }

    /**
     * One params instance is shared by every snackbar built here, so a margin set by
     * updateTopMargin also applies to snackbars shown later.
     */
    private val layoutParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)).also {
        it.gravity = Gravity.TOP
    }

    /**
     * Holds only the most recently built snackbar; each passing show replaces it.
     */
    var snackbar: AppSnackbar? = null
        private set

    private var onDisplayed: (() -> Unit)? = null

    // Shows a snackbar whenever the local user gets muted by an admin
    private val job =
        call.ongoingCall?.participants?.findParticipant(ClientSdk.getInstance().session!!.userId)?.let { user ->
            user.isAudioMutedByAdmin
                .onEach { if (it != null) show(getAdminDisplayName!!.invoke(it.userAlias)) }
                .launchIn(scope)
        }

    /**
     * Reassigning the params makes the current view lay out again with the new margin; with no
     * snackbar yet, the value is only stored for later.
     */
    fun updateTopMargin(topMargin: Int) {
        layoutParams.topMargin = topMargin
        snackbar?.view?.layoutParams = layoutParams
    }

    protected open fun show(message: String) {
        if (rootView.isVisible && call.status != CallStatus.ENDED && call.ongoingCall?.state != CallState.ENDED) {
            // The predicate is checked only after the visibility and ended checks pass.
            if (!displayPredicate!!.invoke()) return
            snackbar = AppSnackbar.make(rootView, DURATION_MS).setTitle(message).apply {
                view.layoutParams = layoutParams
            }
            // The posted block reads the snackbar field when it runs, not when it is posted, so it
            // enqueues whichever snackbar is current at that moment.
            rootView.post {
                snackbar?.let { SnackbarManager.enqueueSnackbar(it, position) }
            }
            // Runs right after posting, before the snackbar reaches SnackbarManager.
            onDisplayed?.invoke()
        }
    }

    fun setOnDisplayed(onDisplayed: () -> Unit) {
        this.onDisplayed = onDisplayed
    }

    /**
     * job is null when there was no ongoing call or no matching participant at construction, and
     * then this does nothing.
     */
    fun cancelObserver() {
        job?.cancel()
    }
}
