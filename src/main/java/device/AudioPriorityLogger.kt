package device

import android.annotation.SuppressLint
import logging.PriorityLogger

abstract class AudioPriorityLogger(priority: Int = 0) : PriorityLogger(priority) {

    // The parent's value with flag 2 added.
    @SuppressLint("WrongConstant")
    private val priority = super.target.let {
        // For example, a parent value of 1 becomes 3.
        it or 2
    }

    /**
     * The cached value is returned, so super.target is consulted only once, at construction.
     */
    override val target: Int get() = priority

    companion object
}
