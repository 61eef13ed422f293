/*
 * Callback that receives the Matrix to apply for a view transform.
 */
package app.texture

import android.graphics.Matrix

interface TransformListener {
    fun applyTransform(matrix: Matrix)
}
