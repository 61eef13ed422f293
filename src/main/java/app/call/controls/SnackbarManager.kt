package app.call.controls

import app.snackbar.AppSnackbar
import com.google.android.material.snackbar.BaseTransientBottomBar

/**
 * Shows the call's snackbars, one at a time in each [SnackbarPosition]. Called on the main thread.
 */
object SnackbarManager {

    /**
     * Where a snackbar shows: on the call screen, the chat screen or the whiteboard.
     */
    enum class SnackbarPosition { Call, Chat, Whiteboard }

    private val shown = HashMap<SnackbarPosition, AppSnackbar>()
    private val queued = HashMap<SnackbarPosition, ArrayDeque<AppSnackbar>>()

    /**
     * Shows [snackbar] at once in [position], dismissing the one shown there.
     */
    fun showSnackbar(snackbar: AppSnackbar, position: SnackbarPosition) {
        shown[position]?.takeIf { it !== snackbar }?.dismiss()
        show(snackbar, position)
    }

    /**
     * Shows [snackbar] in [position] once the snackbars shown or queued there before it are gone;
     * a snackbar already shown or queued there stays where it is.
     */
    fun enqueueSnackbar(snackbar: AppSnackbar, position: SnackbarPosition) {
        if (shown[position] === snackbar || queued[position]?.contains(snackbar) == true) return
        if (shown[position]?.isShownOrQueued == true) queued.getOrPut(position) { ArrayDeque() }.add(snackbar)
        else show(snackbar, position)
    }

    private fun show(snackbar: AppSnackbar, position: SnackbarPosition) {
        shown[position] = snackbar
        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<AppSnackbar>() {
            override fun onDismissed(transientBottomBar: AppSnackbar?, event: Int) {
                snackbar.removeCallback(this)
                if (shown[position] !== snackbar) return
                shown.remove(position)
                queued[position]?.removeFirstOrNull()?.let { show(it, position) }
            }
        })
        snackbar.show()
    }
}
