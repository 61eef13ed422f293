/*
 * Models the effect choices: a blur with a strength factor, a background image from a Uri, or no
 * effect, each with an id.
 */
package call2

import android.net.Uri
import java.util.UUID

sealed class CallEffect {
    /**
     * Unless an id is passed, each Blur gets a fresh random UUID string.
     */
    data class Blur(override val id: String = UUID.randomUUID().toString(), val factor: Float) : CallEffect()
    data class Background(override val id: String, val image: Uri) : CallEffect()
    object NoEffect : CallEffect() {
        override val id = "no_effect"
    }

    abstract val id: String
}
