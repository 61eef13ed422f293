/*
 * Shows an upload's state in three stacked views. Both showProgress and showError make the layout
 * visible, but only showProgress shows the bar; hide makes the whole layout gone.
 */
package com.calmevo.collaboration_suite_phone_ui.whiteboard.layout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Progress or error of an image upload to the whiteboard: a title, a subtitle and a progress bar.
 */
class CalmevoWhiteboardUploadProgressLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val title = TextView(context)
    private val subtitle = TextView(context)
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }

    init {
        orientation = VERTICAL
        addView(title)
        addView(subtitle)
        addView(progress)
    }

    /**
     * Shows the upload at [percent] (0 to 100).
     */
    fun showProgress(title: String, subtitle: String, percent: Float) {
        this.title.text = title
        this.subtitle.text = subtitle
        progress.visibility = View.VISIBLE
        // toInt truncates, so 99.9 shows as 99; with the bar's max of 100 the value reads directly
        // as a percentage.
        progress.progress = percent.toInt()
        visibility = View.VISIBLE
    }

    fun showError(title: String, subtitle: String) {
        this.title.text = title
        this.subtitle.text = subtitle
        // The bar is gone for an error; the next showProgress makes it visible again.
        progress.visibility = View.GONE
        visibility = View.VISIBLE
    }

    fun hide() {
        // Only the layout is hidden; the texts and the bar keep their values until the next show
        // call.
        visibility = View.GONE
    }
}
