/*
 * For each emitted uri, removes every stream entry whose image uri equals it from the UI view
 * model's stream map.
 */
package com.privator.android_sdk.call

import android.net.Uri
import kotlinx.coroutines.flow.FlowCollector

internal class UriRemover(private val activity: PrivatorCallActivity) : FlowCollector<Uri> {
    override suspend fun emit(uri: Uri) {
        val uriStreams = activity.uiViewModel.streams()
        // Drop every entry that points at the emitted uri
        val filtered = uriStreams.filter { it.value.imageUri == uri }
        // Matches are copied out first, so the removals never change the collection being
        // iterated.
        val iterator = filtered.iterator()
        while (iterator.hasNext()) {
            val opt = iterator.next()
            opt.let { uriStreams.remove(it.key) }
        }
    }
}
