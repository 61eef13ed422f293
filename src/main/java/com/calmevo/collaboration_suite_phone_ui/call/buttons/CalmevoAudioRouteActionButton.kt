package com.calmevo.collaboration_suite_phone_ui.call.buttons

import android.content.Context
import android.util.AttributeSet
import com.calmevo.collaboration_suite_phone_ui.buttons.CalmevoActionButton

/**
 * Action button that opens the audio output picker; its label names the current route.
 */
class CalmevoAudioRouteActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CalmevoActionButton(context, attrs, defStyleAttr)
