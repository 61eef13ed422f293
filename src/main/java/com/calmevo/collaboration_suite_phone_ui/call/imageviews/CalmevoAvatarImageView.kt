package com.calmevo.collaboration_suite_phone_ui.call.imageviews

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import java.net.URL

/**
 * Avatar of a call participant: the user's image when one is known, a generic user image
 * otherwise.
 */
class CalmevoAvatarImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Kind of generic image shown when no user image is set.
     */
    enum class Type { USER }

    /**
     * Setting a type drops any user image and shows the generic one.
     */
    var type: Type? = null
        set(value) {
            field = value
            if (value == Type.USER) setImageResource(android.R.drawable.ic_menu_myplaces)
        }

    private var loadGeneration = 0

    /**
     * Loads the image at [url] off the main thread; with [showImage] false only the generic image
     * is shown.
     */
    fun loadImageUrl(url: String, showImage: Boolean = true) {
        val generation = ++loadGeneration
        if (!showImage) {
            type = Type.USER
            return
        }
        Thread {
            val bitmap = runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
            post {
                if (generation == loadGeneration) {
                    if (bitmap != null) setImageBitmap(bitmap) else type = Type.USER
                }
            }
        }.start()
    }

    /**
     * Shows the image at a local [uri]; with [showImage] false only the generic image is shown.
     */
    fun loadImageUri(uri: Uri, showImage: Boolean = true) {
        ++loadGeneration
        if (showImage) setImageURI(uri) else type = Type.USER
    }
}
