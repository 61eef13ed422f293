/*
 * Provides the content of a Material snackbar. After inflation it looks up its icon, title and
 * subtitle by id, and the snackbar's content callbacks fade whichever of these were found in or
 * out. Each fade uses the delay and duration the snackbar passes in.
 */
package com.calmevo.collaboration_suite_phone_ui.snackbar

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.snackbar.BaseTransientBottomBar
import resources.R

/**
 * Content of a snackbar: an icon beside a title and a subtitle. Fades its views in and out with
 * the snackbar.
 */
class CalmevoSnackbarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BaseTransientBottomBar.ContentViewCallback {

    /**
     * Null until onFinishInflate runs, and still null if the layout has no such id or is built
     * without inflation.
     */
    var icon: ImageView? = null
        private set

    var title: TextView? = null
        private set

    var subTitle: TextView? = null
        private set

    override fun onFinishInflate() {
        super.onFinishInflate()
        icon = findViewById(R.id.snackbar_icon)
        title = findViewById(R.id.snackbar_title)
        subTitle = findViewById(R.id.snackbar_subtitle)
    }

    /**
     * Setting alpha first makes each fade start from a known value, whatever a previous animation
     * left behind.
     */
    override fun animateContentIn(delay: Int, duration: Int) {
        listOfNotNull(icon, title, subTitle).forEach {
            it.alpha = 0f
            it.animate().alpha(1f).setDuration(duration.toLong()).setStartDelay(delay.toLong()).start()
        }
    }

    override fun animateContentOut(delay: Int, duration: Int) {
        listOfNotNull(icon, title, subTitle).forEach {
            it.alpha = 1f
            it.animate().alpha(0f).setDuration(duration.toLong()).setStartDelay(delay.toLong()).start()
        }
    }
}
