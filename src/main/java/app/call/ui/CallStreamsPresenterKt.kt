package app.call.ui

import android.view.View
import android.view.ViewGroup
import app.R
import app.call.viewmodel.StreamsViewModel
import app.call2.StreamUserState
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.ui.SmallLocalPreview

/**
 * The root view of [presenter]'s call screen; null before its layout is set.
 */
internal fun getRootView(presenter: CallStreamsPresenter): View? = PrivatorCallActivity.getRootView(presenter.screen)

/**
 * The handler of the local preview's events set on [presenter], if any.
 */
internal fun getCallHandler(presenter: CallStreamsPresenter): CallViewActions? = presenter.callHandler

/**
 * Sorts [presenter]'s streams into the layout for the call's participants again.
 */
internal fun refreshLayout2(presenter: CallStreamsPresenter) {
    presenter.viewModel?.updateLayoutMode()
}

/**
 * True when [presenter]'s screen has the small local preview to show the local stream in.
 */
internal fun isSmallPreviewEnabledOf(presenter: CallStreamsPresenter) =
    getRootView(presenter)?.findViewById<SmallLocalPreview>(R.id.small_local_preview) != null

/**
 * True while [presenter] features a remote stream.
 */
internal fun canShowStreams(presenter: CallStreamsPresenter) = hasFeaturedStreams(presenter)

/**
 * Lays [presenter]'s featured streams and thumbnails out again.
 */
internal fun onFeaturedRefresh(presenter: CallStreamsPresenter) = presenter.refreshStreamsView()

/**
 * Sizes [presenter]'s small local preview to the screen.
 */
internal fun updateLayout(presenter: CallStreamsPresenter) {
    getRootView(presenter)?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.updateSize()
}

/**
 * Shows the call state in the call info header of [presenter]'s screen.
 */
internal fun refreshCallInfo(presenter: CallStreamsPresenter) = PrivatorCallActivity.refreshCallState2(presenter.screen)

/**
 * The view model's state of the local stream [presenter] shows in the small preview.
 */
internal fun getViewModel(presenter: CallStreamsPresenter): StreamUserState = presenter.localStream

/**
 * Has [viewGroup], a row of [presenter]'s streams, laid out again, e.g. in the picture-in-picture
 * window the pause may lead to.
 */
internal fun updateViewGroup(presenter: CallStreamsPresenter, viewGroup: ViewGroup) = viewGroup.requestLayout()

/**
 * The view model that sorts [presenter]'s streams into featured streams and thumbnails; it exists
 * once [presenter] shows the room's streams.
 */
internal fun getStreamsManager(presenter: CallStreamsPresenter): StreamsViewModel = presenter.viewModel!!
