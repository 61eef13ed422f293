package app.call.controls

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * How far from the top of the call screen its overlays reach, in pixels: the call info header
 * (primary) plus the featured user's info (secondary). Snackbars shown at the top keep below it.
 */
object CallOverlayCounter {

    private var primaryCount = 0
    private var secondaryCount = 0
    private val counter = MutableStateFlow(0)

    @get:JvmName("visibilityFlow")
    val visibility: StateFlow<Int> get() = counter

    fun getVisibility(): StateFlow<Int> = counter

    fun setPrimaryCount(count: Int) {
        primaryCount = count
        counter.value = primaryCount + secondaryCount
    }

    fun setSecondaryCount(count: Int) {
        secondaryCount = count
        counter.value = primaryCount + secondaryCount
    }
}
