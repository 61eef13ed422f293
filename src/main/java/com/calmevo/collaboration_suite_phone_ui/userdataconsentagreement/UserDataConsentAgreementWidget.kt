/*
 * Builds the consent screen in code: a title, the terms in a ScrollView, and a row where decline
 * and accept split the width equally, decline first. The setters only set texts and click
 * listeners, so callers decide what each button does.
 */
package com.calmevo.collaboration_suite_phone_ui.userdataconsentagreement

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import resources.ResourceIds

/**
 * The terms the user must agree to before the SDK connects: a title, the scrollable terms text and
 * the accept and decline buttons (ids [ResourceIds.acceptButton] and [ResourceIds.declineButton]).
 */
class UserDataConsentAgreementWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val title = TextView(context)
    private val message = TextView(context)
    /**
     * The fixed ids let code outside this class find the buttons with findViewById.
     */
    private val acceptButton = Button(context).apply { id = ResourceIds.acceptButton }
    private val declineButton = Button(context).apply { id = ResourceIds.declineButton }

    init {
        orientation = VERTICAL
        addView(title)
        // A height of 0 with weight 1 lets the scroll area fill the space left by the title and
        // buttons. Long terms then scroll instead of pushing the buttons off screen.
        addView(ScrollView(context).apply { addView(message) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(declineButton, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(acceptButton, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        })
    }

    fun setTitle(text: String) {
        title.text = text
    }

    fun setMessage(text: String) {
        message.text = text
    }

    fun setAcceptButtonText(text: String) {
        acceptButton.text = text
    }

    fun setDeclineButtonText(text: String) {
        declineButton.text = text
    }

    fun setAcceptButtonListener(listener: (View) -> Unit) {
        acceptButton.setOnClickListener(listener)
    }

    fun setDeclineButtonListener(listener: (View) -> Unit) {
        declineButton.setOnClickListener(listener)
    }
}
