package com.calmevo.collaboration_suite_phone_ui.call.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Header of the call screen: back button, watermark, title (names or call status), subtitle and
 * recording indicator. Only the elements passed to [setVisibleItems] are shown.
 */
class CalmevoCallInfoWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The parts of the header.
     */
    enum class Element { BACK_BUTTON, WATERMARK, TITLE, SUBTITLE, RECORDING }

    val backButton = ImageButton(context)
    val watermark = TextView(context)
    val title = TextView(context)
    val subtitle = TextView(context)
    val recordingIndicator = TextView(context).apply { text = "REC" }

    /**
     * Whether the header pads itself for the system bars.
     */
    private var systemAwareHints = true

    private var recording = false

    init {
        orientation = VERTICAL
        listOf(backButton, watermark, title, subtitle, recordingIndicator).forEach {
            it.visibility = View.GONE
            addView(it)
        }
    }

    fun setTitle(text: String) {
        title.text = text
    }

    fun setSubtitle(text: String) {
        subtitle.text = text
    }

    fun setConsiderSystemAwareHints(consider: Boolean) {
        systemAwareHints = consider
        fitsSystemWindows = consider
    }

    fun setRecording(isRecording: Boolean) {
        recording = isRecording
    }

    fun isRecording() = recording

    /**
     * Shows exactly [items] (the widget itself hides when there are none), then calls [onShown]
     * once laid out.
     */
    fun setVisibleItems(vararg items: Element, onShown: () -> Unit) {
        Element.values().forEach { viewOf(it).visibility = if (it in items) View.VISIBLE else View.GONE }
        visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        post(onShown)
    }

    private fun viewOf(element: Element): View = when (element) {
        Element.BACK_BUTTON -> backButton
        Element.WATERMARK -> watermark
        Element.TITLE -> title
        Element.SUBTITLE -> subtitle
        Element.RECORDING -> recordingIndicator
    }
}
