package com.calmevo.collaboration_suite_phone_ui.filesharing.buttons

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/**
 * Action of a file transfer row (download, cancel, retry, open).
 */
class CalmevoFileTransferActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr)
