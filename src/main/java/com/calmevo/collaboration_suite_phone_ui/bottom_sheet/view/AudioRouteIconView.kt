package com.calmevo.collaboration_suite_phone_ui.bottom_sheet.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import mi.AudioRouteState

/**
 * Icon of an audio route item: activated while the route is connected, disabled while it is activating.
 */
class AudioRouteIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    fun setState(state: AudioRouteState) {
        isActivated = state is AudioRouteState.Bluetooth && state.isConnected
        isEnabled = !(state is AudioRouteState.Bluetooth && state.isActivating)
    }
}
