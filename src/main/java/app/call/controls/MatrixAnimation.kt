package app.call.controls

import android.graphics.Matrix
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Moves a view's transformation from the matrix [from] to the matrix [to]; with [interpolate]
 * false the view takes [to] at once.
 */
internal class MatrixAnimation(from: Matrix, to: Matrix, private val interpolate: Boolean) : Animation() {

    private val fromValues = FloatArray(9).also { from.getValues(it) }
    private val toValues = FloatArray(9).also { to.getValues(it) }
    private val values = FloatArray(9)

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val progress = if (interpolate) interpolatedTime else 1f
        for (i in values.indices) values[i] = fromValues[i] + (toValues[i] - fromValues[i]) * progress
        t.matrix.setValues(values)
    }
}
