/*
 * Queues a call state refresh on the root view so it runs later on the UI thread. A null root view
 * skips the refresh.
 */
package com.privator.android_sdk.call

internal class PostedViewAction(private val activity: PrivatorCallActivity) : () -> Unit {

    override fun invoke() {
        postRefresh()
    }

    private fun postRefresh() {
        val rootView = PrivatorCallActivity.getRootView(activity)
        rootView?.post {
            PrivatorCallActivity.refreshCallState2(activity)
        }
    }
}
