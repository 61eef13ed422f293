/*
 * Picks a scaled size whose sides are multiples of 16, whose shape follows the source aspect ratio
 * and whose area stays near the target's. Each candidate width gets a height rounded up, which
 * leaves black padding, and one rounded down, which cuts pixels. Each is scored by area deviation
 * plus a padding or cut penalty. An upward and a downward search both start at the target width
 * rounded down to 16 and share one best score.
 */
package screen.capture

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Simple resolution selector with black pixels avoidance and small cut avoidance
 */
class ResolutionSelector(
    private val width: Int = 720,
    private val height: Int = 1280,
    private val weights: ScoreWeight = ScoreWeight()
) {
    /**
     * Geometric mean of the target sides; 720x1280 gives 960.
     */
    private val scale = sqrt(width * height.toFloat())

    data class ScoreWeight(
        val positiveScaleFactor: Float = 1f,
        val negativeScaleFactor: Float = 3f,
        val blackPixelFactor: Float = 10f,
        val cutPixelFactor: Float = 30f
    )

    data class Resolution(val width: Int, val height: Int) {
        val aspectRatio: Float = width.toFloat() / height
    }

    /**
     * Percent distance from scale, with default weights costing three times more below it than
     * above; an area root of 1056 scores 10.
     */
    private fun Float.score() = if (this > scale) {
        ((this - scale) / scale) * 100f * weights.positiveScaleFactor
    } else {
        ((scale - this) / scale) * 100f * weights.negativeScaleFactor
    }

    /**
     * @param w source width
     * @param h source height
     * @return Selected scaled resolution
     */
    fun selectResolution(w: Int, h: Int): Resolution {
        val inputAspectRatio = w.toFloat() / h.toFloat()
        var currentResolution = Resolution(w, h)
        var bestScore = Float.MAX_VALUE

        // Example: target 720x1280 and source 1080x1920 start at width 720, where the exact height
        // 1280 is a multiple of 16. Padding, cut and area score are all 0, so 720x1280 wins. Both
        // loops then stop, since widths 736 and 704 give area roots near 971 and 949.
        var lowerWidth = (width / 16) shl 4
        do {
            val slope = lowerWidth / inputAspectRatio
            var resolutionHeight = (slope / 16f).let {
                (ceil(it).toInt() shl 4) to (floor(it).toInt() shl 4)
            }

            var blackPixelScore = resolutionHeight.first - slope
            blackPixelScore /= resolutionHeight.first
            blackPixelScore = blackPixelScore * 100f * weights.blackPixelFactor
            var error = sqrt(lowerWidth * resolutionHeight.first.toFloat()).score()
            var score = error + blackPixelScore
            if (score < bestScore) {
                bestScore = score
                currentResolution = Resolution(lowerWidth, resolutionHeight.first)
            }

            var smallCutScore = slope - resolutionHeight.second
            // Below an exact height of 16 the rounded-down height is 0, so this becomes infinity
            // and the candidate cannot win.
            smallCutScore /= resolutionHeight.second
            smallCutScore = smallCutScore * 100f * weights.cutPixelFactor
            error = sqrt(lowerWidth * resolutionHeight.second.toFloat()).score()
            score = error + smallCutScore
            if (score < bestScore) {
                bestScore = score
                currentResolution = Resolution(lowerWidth, resolutionHeight.second)
            }

            // The upward search stops past the source width or height, or once the next width,
            // paired with this step's rounded-down height, has an area root above (bestScore /
            // positiveScaleFactor + 1) times scale.
            lowerWidth += 16
        } while (lowerWidth <= w && slope <= h.toFloat() && ((bestScore / weights.positiveScaleFactor) + 1f) * scale >= sqrt(
                lowerWidth * resolutionHeight.second.toFloat()
            )
        )

        var higherWidth = (width / 16) shl 4
        do {
            val slope = higherWidth / inputAspectRatio
            var resolutionHeight = (slope / 16f).let {
                (ceil(it).toInt() shl 4) to (floor(it).toInt() shl 4)
            }

            var blackPixelScore = resolutionHeight.first - slope
            blackPixelScore /= resolutionHeight.first
            blackPixelScore = blackPixelScore * 100f * weights.blackPixelFactor
            var error = sqrt(higherWidth * resolutionHeight.first.toFloat()).score()
            var score = error + blackPixelScore
            if (score < bestScore) {
                bestScore = score
                currentResolution = Resolution(higherWidth, resolutionHeight.first)
            }

            var smallCutScore = slope - resolutionHeight.second
            smallCutScore /= resolutionHeight.second
            smallCutScore = smallCutScore * 100f * weights.cutPixelFactor
            error = sqrt(higherWidth * resolutionHeight.second.toFloat()).score()
            score = error + smallCutScore
            if (score < bestScore) {
                bestScore = score
                currentResolution = Resolution(higherWidth, resolutionHeight.second)
            }

            // The downward search stops below width 16, or once the next width, paired with this
            // step's rounded-up height, has an area root under (1 - bestScore /
            // negativeScaleFactor) times scale.
            higherWidth -= 16
        } while (higherWidth >= 16 && ((1f - (bestScore / weights.negativeScaleFactor)) * scale) <= sqrt(
                higherWidth * resolutionHeight.first.toFloat()
            )
        )

        return currentResolution
    }
}
