package app.sdk

import android.content.Context
import app.capture.ViewSnapshotter
import app.capture.frame.FrameProvider
import app.capture.frame.FrameProvider.State as FrameProviderState
import java.lang.ref.WeakReference

internal interface SdkComponent : FrameProvider {

    public companion object Provider {

        /**
         * Held weakly, so an unused snapshotter can be collected and a new one created on the next
         * obtain.
         */
        private var cachedService: WeakReference<ViewSnapshotter>? = null

        /**
         * Returns the cached component while it is started, otherwise creates and caches a new one.
         */
        public fun obtain(context: Context): SdkComponent {
            val existingService: ViewSnapshotter? = cachedService?.get()
            // A cached instance that is not started is replaced by a new one, not restarted.
            val service: ViewSnapshotter = if (existingService != null &&
                existingService.state == FrameProviderState.STARTED
            ) {
                // Service exists and is started, reuse it
                existingService
            } else {
                // no started service cached: create a new one
                val newService = ViewSnapshotter(context)
                cachedService = WeakReference(newService)
                newService
            }
            return service
        }
    }
}
