package app.texture

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.OverScroller
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.min

/**
 * A utility class that manages zoom/pan interactions for views displaying scalable content.
 *
 * ZoomController is responsible for handling pinch zoom, gestures, fling animations,
 * automatically filling or fitting the view depending on orientation, and maintaining
 * consistent framing across configuration changes.
 *
 * It maintains an internal transformation matrix and applies it to a target view.
 * Implements both OnTouchListener and OnLayoutChangeListener to respond to user gestures
 * and layout adjustments.
 *
 * @param givenView The TextureView to which transformations are applied.
 * @param savedStateNullable An optional ZoomState for restoring a previously saved zoom configuration.
 * @param transformationListener A listener to receive callbacks when transformations are applied.
 */
class ZoomController(
    internal var view: TextureView,
    savedStateNullable: ZoomState? = null,
    transformationListener: TransformListener? = null
) : View.OnTouchListener, View.OnLayoutChangeListener {

    companion object {}

    /**
     * Represents the current scale fitting mode for the managed view.
     */
    enum class ScaleType {
        /** The view is scaled to fit entirely within its container. */
        FIT,

        /** The view is scaled to completely fill its container. */
        FILL
    }

    /**
     * Holds the internal state of the zoom controller.
     */
    class ZoomState(
        private val frameHeight: Int = 0,
        private val frameWidth: Int = 0,
        private val isScaling: Boolean = false,
        private val wasScaledBeyondFill: Boolean = false,
        private val lastTouchPoint: PointF = PointF(0f, 0f),
        private val autoFill: Boolean = false,
        private val keepFilled: Boolean = false,
        private val hasZoomed: Boolean = false,
        private val scaleType: ScaleType = ScaleType.FIT,
        private val matrix: Matrix? = null,
        private val parentHeight: Int = 0,
        private val parentWidth: Int = 0,
        private val currentScaleFactor: Float = 1f
    ) {
        fun isAutoFill(): Boolean = autoFill
        fun getScaleType(): ScaleType = scaleType
        fun getFrameHeight(): Int = frameHeight
        fun getFrameWidth(): Int = frameWidth
        fun hasZoomed(): Boolean = hasZoomed
        fun isKeepFilled(): Boolean = keepFilled
        fun getMatrix() = matrix
        fun getParentHeight(): Int = parentHeight
        fun getParentWidth(): Int = parentWidth
        fun wasScaledBeyondFillState(): Boolean = wasScaledBeyondFill
        fun isScalingState(): Boolean = isScaling

        override fun equals(other: Any?) = other is ZoomState && (
                frameWidth == other.frameWidth && frameHeight == other.frameHeight &&
                        isScaling == other.isScaling && wasScaledBeyondFill == other.wasScaledBeyondFill &&
                        lastTouchPoint == other.lastTouchPoint && autoFill == other.autoFill &&
                        keepFilled == other.keepFilled && hasZoomed == other.hasZoomed &&
                        scaleType == other.scaleType && matrix == other.matrix &&
                        parentHeight == other.parentHeight && parentWidth == other.parentWidth &&
                        currentScaleFactor == other.currentScaleFactor
                )

        override fun hashCode(): Int {
            var result = frameHeight
            result = 31 * result + frameWidth
            result = 31 * result + (if (isScaling) 1 else 0)
            result = 31 * result + (if (wasScaledBeyondFill) 1 else 0)
            result = 31 * result + lastTouchPoint.hashCode()
            result = 31 * result + (if (autoFill) 1 else 0)
            result = 31 * result + (if (keepFilled) 1 else 0)
            result = 31 * result + (if (hasZoomed) 1 else 0)
            result = 31 * result + scaleType.hashCode()
            result = 31 * result + (matrix?.hashCode() ?: 0)
            result = 31 * result + parentHeight
            result = 31 * result + parentWidth
            return 31 * result + currentScaleFactor.toBits()
        }

        override fun toString(): String {
            return "ZoomState(" +
                    "frameHeight=$frameHeight, " +
                    "frameWidth=$frameWidth, " +
                    "isScaling=$isScaling, " +
                    "wasScaledBeyondFill=$wasScaledBeyondFill, " +
                    "lastTouchPoint=$lastTouchPoint, " +
                    "autoFill=$autoFill, " +
                    "keepFilled=$keepFilled, " +
                    "hasZoomed=$hasZoomed, " +
                    "currentScaleConfiguration=$scaleType, " +
                    "matrix=$matrix, " +
                    "parentHeight=$parentHeight, " +
                    "parentWidth=$parentWidth, " +
                    "currentScaleFactor=$currentScaleFactor" +
                    ")"
        }
    }

    private val matrixValues = FloatArray(9)
    private val minScale = 1f
    private var matrix = Matrix()
    private var matrixListener: WeakReference<TransformListener>? = null
    private val scaleGestureDetector = ScaleGestureDetector(view.context, ScaleListener())
    private val gestureDetector = GestureDetector(view.context, GestureListener())
    private val lastTouchPoint = PointF()
    private var autoFill = false

    private var scaleType: ScaleType = ScaleType.FIT

    private var flingRunnable: FlingRunnable? = null
    private var isScaling = false
    private var wasScaledBeyondFill = false
    private var scaleAnimator: ValueAnimator? = null

    /**
     * Reading the scale refreshes the whole matrixValues cache. Any read of the scale therefore
     * overwrites values a caller may have taken earlier.
     */
    private val scale: Float
        get() {
            matrix.getValues(matrixValues)
            return matrixValues[Matrix.MSCALE_X]
        }
    private var frameWidth = 0
    private var frameHeight = 0
    private var layoutPending = false
    private var parentHeight: Int
    private var parentWidth: Int
    private var restoring = false
    private var hasZoomed = false
    private var animating = false
    private var lastOrientation: Int
    private var parentView: ViewGroup
    private var rootWidth = 0
    private var rootHeight = 0
    private var keepFilled = false

    init {
        // The view must already be attached to a ViewGroup. Otherwise this cast throws.
        parentView = view.parent as ViewGroup
        parentHeight = parentView.height
        parentWidth = parentView.width
        if (savedStateNullable != null)
            restoreState(savedStateNullable)
        // Removing first keeps the listener from being registered twice on the same view.
        view.removeOnLayoutChangeListener(this)
        view.addOnLayoutChangeListener(this)
        lastOrientation = view.resources.configuration.orientation
        if (transformationListener != null)
            setMatrixListener(transformationListener)
    }

    /**
     * The width on screen is the frame scaled to the parent's limiting axis, then zoomed. A
     * 1920x1080 frame in a 1080x1920 parent has a base ratio of 0.5625, so at scale 1 it is 1080
     * wide and 607.5 high.
     */
    private fun getScaledWidth() = frameWidth * getBaseScaleRatio() * scale

    private fun getScaledHeight(): Float = frameHeight * getBaseScaleRatio() * scale

    /**
     * Reads the cached translation in matrixValues, not the live matrix, so callers must refresh
     * the cache first, as translateBy does.
     */
    private fun getImageLeft(): Float {
        val roomX = if (isHeightLimited()) {
            0f
        } else {
            (parentView.width - frameWidth * getBaseScaleRatio()) / 2f
        }

        val getDeltaX = matrixValues[Matrix.MTRANS_X]

        return roomX + getDeltaX
    }

    private fun getImageTop(): Float {
        val roomY = if (isLandscapeFit()) {
            0f
        } else {
            (parentView.height - frameHeight * getBaseScaleRatio()) / 2f
        }

        val getDeltaY = matrixValues[Matrix.MTRANS_Y]

        return roomY + getDeltaY
    }

    private fun isHeightLimited() = parentView.width / parentView.height.toFloat() < frameWidth / frameHeight.toFloat()

    private fun isLandscapeFit() = parentView.width / parentView.height.toFloat() > frameWidth / frameHeight.toFloat()

    private fun fitsHorizontally() = getScaledWidth() <= parentView.width

    private fun fitsVertically() = getScaledHeight() <= parentView.height

    private fun getBaseScaleRatio(): Float {
        return if (isHeightLimited()) {
            parentView.width / frameWidth.toFloat()
        } else {
            parentView.height / frameHeight.toFloat()
        }
    }

    /**
     * This is the zoom at which the content fills the parent's other axis. In the 1080x1920
     * example that is 1920/607.5, about 3.16. It returns 1 when the view has no size yet, or when
     * the aspect ratios are equal, since then neither axis test holds.
     */
    private fun getFitScale(): Float {
        if ((view.height == 0) || (view.width == 0)) return 1F

        return when {
            isHeightLimited() -> computeAxisFillScale(false)
            isLandscapeFit() -> computeAxisFillScale(true)
            else -> 1F
        }
    }

    /**
     * Keeps the current scale when the content already fills that axis, which avoids float drift
     * from multiplying by a ratio of 1.
     */
    private fun computeAxisFillScale(fillHorizontally: Boolean): Float {
        return if (!fillHorizontally) {
            val verticalFillRatio = parentView.height / getScaledHeight()
            val projectedScale = scale * verticalFillRatio
            if (verticalFillRatio == 1f || projectedScale == 1f) {
                return scale
            }
            projectedScale
        } else {
            val horizontalFillRatio = parentView.width / getScaledWidth()
            val projectedScale = scale * horizontalFillRatio
            if (horizontalFillRatio == 1f || projectedScale == 1f) {
                return scale
            }
            projectedScale
        }
    }

    /**
     * Measures how much of the content would be cropped if it were zoomed to fill the parent: one
     * minus the parent's short side over the filled content's matching side. Returns true when at
     * most 39% would be cut off. For a 1920x1080 frame in a 2400x1080 parent, filling scales by
     * 1.25, the filled height is 1350 and the gap is 1 - 1080/1350 = 0.2. For the same frame in a
     * 1080x1920 parent the gap is about 0.68, so it stays fitted.
     */
    private fun isNearlyFilled(): Boolean {
        val gap = if (isLandscapeFit())
            1f - (parentView.height / (getBaseScaleRatio() * (parentView.width / (frameWidth * getBaseScaleRatio()) * frameHeight)))
        else
            1f - (parentView.width / (getBaseScaleRatio() * ((parentView.height / (frameHeight * getBaseScaleRatio())) * frameWidth)))
        return gap <= 0.39f
    }

    private fun zoomToFill() {
        keepFilled = true
        setScaleType(ScaleType.FILL)
        scaleAroundCenter(getFitScale())
    }

    /**
     * The maximum is five times the parent's width relative to the view's width, so it is 5 when
     * they match. A zero width is replaced by 1 to avoid dividing by zero.
     */
    private fun getMaxScale(): Float {
        return (5 * if (parentView.width > 0) parentView.width else 1) / (if (view.width > 0) view.width else 1).toFloat()
    }

    /**
     * Returns to the identity matrix and clears gesture state. A null type means FIT.
     */
    private fun setScaleType(type: ScaleType?) {
        lastTouchPoint.set(0f, 0f)
        isScaling = false
        wasScaledBeyondFill = false
        scaleType = type ?: ScaleType.FIT

        matrix.reset()
        applyMatrix()
    }

    /**
     * Pushes the matrix to the TextureView, refreshes the cache and notifies the listener if it is
     * still referenced.
     */
    private fun applyMatrix() {
        view.setTransform(matrix)
        view.invalidate()
        view.requestLayout()
        matrix.getValues(matrixValues)
        matrixListener?.get()?.applyTransform(matrix)
    }

    /**
     * Returns a factor that keeps initial*deltaScale within [minScale, max]. With initial 4, a
     * factor of 2 and a max of 5, the projection is 8 and 2*5/8 = 1.25 is returned, giving 5.
     */
    private fun clampDeltaScale(initial: Float, deltaScale: Float): Float {
        val projectedScale = initial * deltaScale

        return when {
            projectedScale < minScale -> minScale / matrixValues[Matrix.MSCALE_X]
            projectedScale > getMaxScale() -> deltaScale * (getMaxScale() / projectedScale)
            else -> deltaScale
        }
    }

    /**
     * This is the same bound, measured against the current matrix scale.
     */
    private fun clampScaleFactor(initial: Float): Float {
        val updatedScale = scale * initial
        return when {
            updatedScale > getMaxScale() -> getMaxScale() / scale
            updatedScale < minScale -> minScale / scale
            else -> initial
        }
    }

    private fun applyScale(scaleX: Float, scaleY: Float, pivotX: Float?, pivotY: Float?) {
        var updatedScaleX = clampDeltaScale(matrixValues[Matrix.MSCALE_X], scaleX)
        val updatedScaleY = if (scaleX == scaleY) {
            updatedScaleX
        } else {
            clampDeltaScale(matrixValues[Matrix.MSCALE_Y], scaleY)
        }
        if (pivotX == null || pivotY == null) {
            matrix.postScale(updatedScaleX, updatedScaleY)
        } else {
            matrix.postScale(updatedScaleX, updatedScaleY, pivotX, pivotY)
        }
        matrix.getValues(matrixValues)
        hasZoomed = scale != 1f
    }

    private fun scaleBy(scale: Float, focusX: Float, focusY: Float) {
        val clampedScale = clampScaleFactor(scale)
        applyScale(clampedScale, clampedScale, focusX, focusY)
        // A zero delta only recentres or clamps the content after the scale change.
        translateBy(0f, 0f)
    }

    private fun scaleAroundCenter(scale: Float) {
        scaleBy(scale, parentView.width / 2f, parentView.height / 2f)
        applyMatrix()
    }

    /**
     * Returns a corrected distance when the move would open a gap at either edge, and null when
     * the raw distance is fine. With a parent 1000 wide, content 1500 wide, a left edge at -100
     * and a move of +150, it returns 100 so the left edge stops at 0.
     */
    private fun clampTranslationX(distance: Float): Float? {
        val startX = getImageLeft()
        val adjustedX = startX + distance

        return when {
            adjustedX > 0 -> -startX
            (parentView.width - getScaledWidth() - adjustedX) > 0 -> (parentView.width - getScaledWidth() - adjustedX) + distance
            else -> null
        }
    }

    private fun clampTranslationY(distance: Float): Float? {
        val startY = getImageTop()
        val adjustedY = startY + distance

        return when {
            adjustedY > 0 -> -startY
            (parentView.height - getScaledHeight() - adjustedY) > 0 -> (parentView.height - getScaledHeight() - adjustedY) + distance
            else -> null
        }
    }

    /**
     * On an axis where the content fits, the content is centred and the requested delta is
     * ignored. On the other axis the delta is clamped so no empty border shows. The cache is
     * refreshed first because the edge helpers read it.
     */
    private fun translateBy(deltaX: Float, deltaY: Float) {
        var translationX = deltaX
        var translationY = deltaY

        matrix.getValues(matrixValues)

        if (fitsVertically()) {
            translationY = ((parentView.height - getScaledHeight()) / 2f) - getImageTop()
        } else {
            translationY = clampTranslationY(translationY) ?: translationY
        }

        if (fitsHorizontally()) {
            translationX = ((parentView.width - getScaledWidth()) / 2f) - getImageLeft()
        } else {
            translationX = clampTranslationX(translationX) ?: translationX
        }

        matrix.postTranslate(translationX, translationY)
    }

    private fun resetToFit() {
        keepFilled = false
        setScaleType(ScaleType.FIT)
    }

    /**
     * Captures the current state of the zoom controller in a [ZoomState] object.
     *
     * @return Encapsulated data representing the current zoom configuration.
     */
    fun saveState(): ZoomState {
        // The snapshot holds copies of this controller's Matrix and PointF objects, so later
        // changes do not alter it.
        return ZoomState(
            frameHeight, frameWidth, isScaling, wasScaledBeyondFill, PointF(lastTouchPoint.x, lastTouchPoint.y),
            autoFill, keepFilled, hasZoomed, scaleType, Matrix(matrix), parentHeight,
            parentWidth, scale
        )
    }

    /**
     * Applies a previously saved [ZoomState], if it differs from the current state.
     *
     * @param state The ZoomState object to apply to the controller.
     */
    fun restoreState(state: ZoomState) {
        if (state == saveState()) return
        // restoring and layoutPending make the next layout pass re-check filling and rescale for
        // the current parent size.
        restoring = true
        parentView = view.parent as ViewGroup
        parentHeight = state.getParentHeight()
        parentWidth = state.getParentWidth()
        autoFill = state.isAutoFill()
        frameHeight = state.getFrameHeight()
        frameWidth = state.getFrameWidth()
        isScaling = state.isScalingState()
        wasScaledBeyondFill = state.wasScaledBeyondFillState()
        scaleType = state.getScaleType()
        hasZoomed = state.hasZoomed()
        keepFilled = state.isKeepFilled()
        layoutPending = true
        // Matrix.set(null) resets to identity, so a state with no matrix restores an unzoomed
        // view.
        matrix.set(state.getMatrix())
        matrix.getValues(matrixValues)
        applyMatrix()
    }

    /**
     * Sets the content frame size without enabling auto-fill behavior.
     *
     * @param width The width of the content.
     * @param height The height of the content.
     */
    fun setFrame(width: Int, height: Int) {
        setFrameInternal(
            width,
            height,
            addListener = false
        )
    }

    /**
     * Sets the content frame size and enables auto-fill behavior.
     *
     * @param width The width of the content.
     * @param height The height of the content.
     * @param addListener Whether to reapply the fit/fill transform even if the aspect ratio did not change. Defaults to `true`.
     */
    fun setFrameAutoFill(
        width: Int,
        height: Int,
        addListener: Boolean = true
    ) {
        autoFill = true
        setFrameInternal(
            width,
            height,
            addListener
        )
    }

    /**
     * Internal method to apply a new frame size and trigger scaling behavior.
     *
     * @param width New content frame width.
     * @param height New content frame height.
     * @param addListener Whether to force reapplication of fit/fill transforms.
     */
    private fun setFrameInternal(width: Int, height: Int, addListener: Boolean) {
        // Compared against the previous frame before it is overwritten. With an unchanged aspect
        // ratio, only addListener forces the fit or fill to be applied again.
        val aspectChanged = hasAspectChanged(
            frameWidth.toFloat(),
            frameHeight.toFloat(),
            width.toFloat(),
            height.toFloat()
        )
        frameHeight = height
        frameWidth = width
        layoutPending = true
        if (aspectChanged || addListener) {
            when {
                autoFill && isNearlyFilled() -> zoomToFill()
                else -> resetToFit()
            }
        }
    }

    /**
     * Determines if a new frame has significantly changed its aspect ratio.
     *
     * @param oldW Previous width.
     * @param oldH Previous height.
     * @param newW New width.
     * @param newH New height.
     * @return True if the aspect ratio changed by at least 10%.
     */
    private fun hasAspectChanged(oldW: Float, oldH: Float, newW: Float, newH: Float): Boolean {
        // The change is measured relative to the old ratio. Going from 16:9 (1.778) to 4:3 (1.333)
        // differs by 0.444, which is at least 0.178, so it counts. Going to 1.7 differs by 0.078
        // and does not. When the old size is 0x0 the ratio is NaN and the comparison is false.
        val original = oldW / oldH
        val delta = newW / newH

        return abs(delta - original) >= original * 0.1f
    }


    /**
     * Disables auto-fill and animates the scale from its current value to the one returned by [getFitScale].
     *
     * @param duration Duration of the animation in milliseconds.
     * @param onAnimationEnd Callback invoked when the animation ends.
     */
    fun animateToFit(duration: Long, onAnimationEnd: (() -> Unit)?) {
        // When the content must stay filled, nothing is animated and the callback runs at once.
        if (this.keepFilled) {
            onAnimationEnd?.invoke()
            return
        }
        autoFill = false
        // ValueAnimator.cancel also delivers onAnimationEnd, so a replaced animation still clears
        // animating and runs its callback.
        this.scaleAnimator?.cancel()
        // While this is set, onLayoutChange ignores layout passes so they cannot fight the
        // animation.
        this.animating = true
        this.scaleAnimator = ValueAnimator.ofFloat(this.scale, getFitScale()).apply {
            addUpdateListener { valueAnimator ->
                val scale = valueAnimator.animatedValue as Float
                // setScale replaces the whole matrix, dropping any pan. translateBy then centres
                // or clamps the result.
                matrix.setScale(
                    scale,
                    scale,
                    parentView.width / 2f,
                    parentView.height / 2f
                )
                this@ZoomController.translateBy(0f, 0f)
                this@ZoomController.applyMatrix()
                this@ZoomController.hasZoomed = scale != 1f
            }
            interpolator = LinearInterpolator()
            this.duration = duration
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {}
                override fun onAnimationEnd(p0: Animator) {
                    this@ZoomController.animating = false
                    onAnimationEnd?.invoke()
                }

                override fun onAnimationCancel(p0: Animator) {}
                override fun onAnimationRepeat(p0: Animator) {}
            })
        }
        this.scaleAnimator?.start()
    }

    /**
     * Resets the zoom state to default (no scaling).
     * Disables auto-fill and reverts to `FIT` mode.
     */
    fun resetZoom() {
        autoFill = false
        scaleType = ScaleType.FIT
        keepFilled = false
        setScaleType(null)
    }

    /**
     * Detects size and orientation changes of the view hierarchy,
     * and adjusts scale/translation accordingly.
     *
     * @param view The view for which the layout change was detected.
     */
    override fun onLayoutChange(
        view: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Both root dimensions must differ. The root size is recorded before the early returns so
        // it stays current even when the pass is skipped.
        val rootSizeChanged =
            rootWidth != this.view.rootView.width && rootHeight != this.view.rootView.height
        rootWidth = this.view.rootView.width
        rootHeight = this.view.rootView.height
        if (view == null || !view.isShown || !parentView.isShown || animating) return
        if (this.frameWidth == 0 && this.frameHeight == 0) return
        val screenWidth = this.view.rootView?.width ?: return
        val screenHeight = this.view.rootView?.height ?: return
        if ((parentView.width > screenWidth) || (parentView.height > screenHeight)) return
        val deltaX = left - oldLeft
        val deltaY = bottom - oldBottom
        if (deltaX == 0 && deltaY == 0 && !layoutPending) return

        matrix.getValues(matrixValues)

        val originalAutoFillState = isNearlyFilled()
        val newOrientation = this.view.resources.configuration.orientation
        // An orientation change counts only once the parent's shape matches the new orientation.
        // Until then lastOrientation is left alone, so a later layout pass still detects the
        // change.
        val orientationChanged =
            lastOrientation != newOrientation &&
                    (newOrientation == Configuration.ORIENTATION_LANDSCAPE && parentView.width > parentView.height
                            || newOrientation == Configuration.ORIENTATION_PORTRAIT && parentView.height > parentView.width)

        if (orientationChanged) {
            lastOrientation = newOrientation
            keepFilled = autoFill && originalAutoFillState
        }

        // After a restore, the content stays filled only if it still nearly fills the new layout.
        // The flag is consumed on the first pass that gets this far.
        if (restoring) {
            keepFilled = (autoFill && originalAutoFillState && keepFilled)
            restoring = false
        }

        // This covers a root resize with no rotation, where the parent's aspect stays within 10%
        // of the last stored size.
        val rootSizeChangedWithoutOrientationChange =
            (rootSizeChanged && !orientationChanged &&
                    !hasAspectChanged(
                        parentWidth.toFloat(),
                        parentHeight.toFloat(),
                        parentView.width.toFloat(),
                        parentView.height.toFloat()
                    ))

        val aspectChanged = hasAspectChanged(
            (oldRight - oldLeft).toFloat(),
            (oldBottom - oldTop).toFloat(),
            (right - left).toFloat(),
            (bottom - top).toFloat()
        )

        // Stored only after the comparisons above have used the previous parent size.
        this.parentHeight = parentView.height
        this.parentWidth = parentView.width

        // With auto-fill on, refilling happens when the content is meant to stay filled, or when a
        // zoom past fill no longer covers one of the axes.
        val shouldAutofill = (autoFill && (
                (!this.hasZoomed && originalAutoFillState && keepFilled)
                        || keepFilled
                        || (wasScaledBeyondFill && getScaledHeight() < parentView.height)
                        || (wasScaledBeyondFill && getScaledWidth() < parentView.width)))

        if (!layoutPending && !shouldAutofill && top == oldTop && bottom == oldBottom && left == oldLeft && right == oldRight) return

        val newWidth = right - left
        val newHeight = bottom - top
        val oldWidth = oldRight - oldLeft
        val oldHeight = oldBottom - oldTop
        val sizeChanged = oldHeight != newHeight || oldWidth != newWidth

        if (layoutPending || shouldAutofill || sizeChanged) {
            layoutPending = false

            // The factor multiplies the current scale. For auto-fill it is the ratio to the fill
            // scale. The second branch yields 1, because the scale getter reads MSCALE_X itself,
            // so the zoom is kept. Otherwise the old size is divided by the new size along the
            // parent's longer side, so a height change from 1000 to 800 gives 1.25.
            val scaleFactor = when {
                shouldAutofill -> {
                    keepFilled = true
                    scaleType = ScaleType.FILL
                    getFitScale() / scale
                }

                !wasScaledBeyondFill || orientationChanged -> scale / matrixValues[Matrix.MSCALE_X]
                else -> when {
                    parentView.height > parentView.width -> (oldBottom - oldTop) / (bottom - top).toFloat()
                    else -> (oldRight - oldLeft) / (right - left).toFloat()
                }
            }
            // Guards against a zero or negative old size, which would collapse or flip the matrix.
            if (scaleFactor <= 0F) return

            if (rootSizeChangedWithoutOrientationChange) {
                // Only the translation is rescaled, by 1/ratio, and the zoom is kept. With the
                // height going from 2000 to 1000 the ratio is 2, and a translation of -400 becomes
                // -200.
                val ratio = (oldBottom - oldTop) / (bottom - top).toFloat()
                matrix.getValues(matrixValues)

                val deltaX = matrixValues[2]
                val deltaY = matrixValues[5]

                translateBy(-(deltaX - (deltaX / ratio)), -(deltaY - (deltaY / ratio)))
                applyMatrix()
                return
            }

            // Outside fill mode, a real aspect change discards the zoom. layoutPending stays set
            // so the next pass fits again.
            if (shouldAutofill.not() && !wasScaledBeyondFill && aspectChanged) {
                resetToFit()
                layoutPending = true
                return
            }

            val previousWidth = getScaledWidth()
            var previousX = 0F
            var previousY = 0F

            previousX = matrixValues[2]
            previousY = matrixValues[5]

            // Scaling about the origin also scales the translation. The change it causes is
            // measured below and passed into the correction translation, so the content does not
            // jump.
            applyScale(
                scaleFactor,
                scaleFactor,
                null,
                null
            )

            matrix.getValues(matrixValues)

            val scaleDeltaX = matrixValues[2] - previousX
            val scaleDeltaY = matrixValues[5] - previousY

            translateBy(
                whattest(scaleDeltaX, deltaX.toFloat(), shouldAutofill, previousWidth),
                whattocallit(scaleDeltaY, deltaY)
            )

            applyMatrix()
        }
    }

    /**
     * Calculates the horizontal translation offset after a layout-driven rescale.
     *
     * @param deltaX The change in X-axis due to scaling.
     * @param layoutDeltaX The change of the view's left edge.
     * @return Adjusted X translation value.
     */
    private fun whattest(
        deltaX: Float,
        layoutDeltaX: Float,
        shouldAutofill: Boolean,
        previousWidth: Float
    ): Float {
        // Reverses the shift caused by scaling about the origin and follows the view's left edge.
        // When auto-filling, it also recentres by half the width change, so a width growing from
        // 1000 to 1400 adds -200.
        return -deltaX - layoutDeltaX + when {
            shouldAutofill -> {
                (previousWidth - getScaledWidth()) / 2f
            }

            else -> 0f
        }
    }

    /**
     * Calculates vertical translation offset.
     *
     * @param deltaY The change in Y-axis due to scaling.
     * @param layoutDeltaY The change of the view's bottom edge.
     * @return The vertical translation value.
     */
    private fun whattocallit(deltaY: Float, layoutDeltaY: Int): Float {
        // Reverses the vertical shift caused by scaling and moves the content by half of the
        // bottom edge's movement.
        return -deltaY + layoutDeltaY / 2f
    }

    /**
     * Gesture listener implementation to handle taps, double taps, and flings.
     */
    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            e ?: return true
            var targetScale: Float

            val fitScale = getFitScale()

            // The 1.005 factor allows 0.5% of float error when comparing with the fill scale. In
            // FIT mode a double tap toggles between scale 1 and fill. Otherwise a zoom past fill
            // returns to fill, and a zoom at fill zooms by 1.7, which scaleBy clamps to the
            // maximum.
            targetScale = when {
                (scaleType == ScaleType.FIT && scale * 1.005F < fitScale) -> {
                    hasZoomed = true
                    wasScaledBeyondFill = false
                    scaleType = ScaleType.FILL
                    keepFilled = true
                    fitScale
                }

                (scaleType == ScaleType.FIT && scale * 1.005F >= fitScale) -> {
                    hasZoomed = false
                    wasScaledBeyondFill = false
                    keepFilled = false
                    scaleType = ScaleType.FIT
                    1F
                }

                ((fitScale != 1F && scale > fitScale) || scale * 1.005F < fitScale) -> {
                    hasZoomed = true
                    wasScaledBeyondFill = false
                    keepFilled = true
                    scaleType = ScaleType.FILL
                    fitScale
                }

                else -> {
                    hasZoomed = true
                    keepFilled = false
                    wasScaledBeyondFill = true
                    scale * 1.7f
                }
            }

            // The target is an absolute scale. ZoomAnimation turns it into a factor for each
            // frame.
            val zoomAnimation = ZoomAnimation(targetScale, e.x, e.y)
            this@ZoomController.view.postOnAnimation(zoomAnimation)
            return true
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            flingRunnable?.cancelFling()
            // Flings are ignored during a pinch, but any running fling is still stopped.
            if (isScaling) return super.onFling(e1, e2, velocityX, velocityY)
            this@ZoomController.flingRunnable = FlingRunnable(velocityX.toInt(), velocityY.toInt())
            this@ZoomController.view.postOnAnimation(flingRunnable)
            return super.onFling(e1, e2, velocityX, velocityY)
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Walks up from the view to the first clickable ancestor, including the view itself,
            // and returns false when there is none.
            if (e.pointerCount > 1) return true

            var currentView: View? = this@ZoomController.view

            while (currentView != null && !currentView.isClickable) {
                val parent = currentView.parent
                currentView = if (parent is View) parent else null
            }

            return currentView?.performClick() ?: false
        }
    }

    /**
     * Performs a timed scale animation toward a specific scale level and focus point.
     *
     * @param targetScale The target zoom level.
     * @param focusX The X coordinate used as the zoom pivot.
     * @param focusY The Y coordinate used as the zoom pivot.
     */
    private inner class ZoomAnimation(
        private val targetScale: Float,
        private val focusX: Float,
        private val focusY: Float
    ) : Runnable {
        private val startTime = System.currentTimeMillis()
        private val interpolator = AccelerateDecelerateInterpolator()
        private val startScale = this@ZoomController.scale

        override fun run() {
            val progress = getInterpolatedProgress()
            val newScale = interpolateScale(progress)

            this@ZoomController.scaleBy(newScale, focusX, focusY)
            this@ZoomController.applyMatrix()

            if (progress < 1f) {
                this@ZoomController.view.postOnAnimation(this)
            }
        }

        /**
         * Calculates the interpolation progress based on elapsed time and the interpolator curve.
         *
         * @return A value between 0.0 and 1.0 representing current progress.
         */
        private fun getInterpolatedProgress(): Float {
            val elapsed = System.currentTimeMillis() - startTime
            // The animation always lasts 500 ms from construction. Progress is capped at 1, so the
            // last frame lands on the target.
            val linearProgress = min(1f, elapsed / 500f)
            return interpolator.getInterpolation(linearProgress)
        }

        /**
         * Computes the interpolated scale value between `startScale` and `targetScale`.
         *
         * @param progress Current progress as a normalized value.
         * @return Scale multiplier to apply during this frame.
         */
        private fun interpolateScale(progress: Float): Float {
            // Returns a factor relative to the current scale, so applying it each frame makes the
            // absolute scale follow the curve. With a start of 1, a target of 3, progress 0.5 and
            // a current scale of 1.8, the factor is 2/1.8, about 1.11.
            return (startScale + progress * (targetScale - startScale)) / this@ZoomController.scale
        }
    }

    /**
     * Handles scroll flings using a scroller and translates the view accordingly.
     *
     * @param velocityX Horizontal fling velocity.
     * @param velocityY Vertical fling velocity.
     */
    private inner class FlingRunnable(velocityX: Int, velocityY: Int) : Runnable {
        private val scroller: OverScroller = OverScroller(this@ZoomController.view.context)
        private var lastX = 0
        private var lastY = 0

        init {
            // The bounds are translation limits. When the content is wider than the view, for
            // example 1500 against 1000, X ranges from -500 to 0. On an axis where it fits, min
            // equals max, so the fling cannot move it.
            this@ZoomController.matrix.getValues(matrixValues)
            val initialX = matrixValues[Matrix.MTRANS_X].toInt()
            val initialY = matrixValues[Matrix.MTRANS_Y].toInt()

            val minX: Int
            val maxX: Int
            val minY: Int
            val maxY: Int

            if (getScaledWidth() > this@ZoomController.view.width) {
                minX = this@ZoomController.view.width - getScaledWidth().toInt()
                maxX = 0
            } else {
                maxX = initialX
                minX = maxX
            }

            if (getScaledHeight() > this@ZoomController.view.height) {
                minY = this@ZoomController.view.height - getScaledHeight().toInt()
                maxY = 0
            } else {
                maxY = initialY
                minY = maxY
            }

            scroller.fling(initialX, initialY, velocityX, velocityY, minX, maxX, minY, maxY)
            lastX = initialX
            lastY = initialY
        }

        fun cancelFling() {
            scroller.forceFinished(true)
        }

        /**
         * Applies only the scroller's movement since the last frame. translateBy still clamps it,
         * and the runnable reposts until the scroller finishes.
         */
        override fun run() {
            if (scroller.isFinished) return

            val hasUpdate = scroller.computeScrollOffset()
            if (!hasUpdate) return

            val deltaX = scroller.currX - lastX
            val deltaY = scroller.currY - lastY

            lastX = scroller.currX
            lastY = scroller.currY

            this@ZoomController.translateBy(deltaX.toFloat(), deltaY.toFloat())
            this@ZoomController.applyMatrix()
            this@ZoomController.view.postOnAnimation(this)
        }
    }

    /**
     * Scale gesture listener for handling pinch zoom gestures.
     */
    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            isScaling = true

            this@ZoomController.scaleBy(
                detector.scaleFactor,
                detector.focusX,
                detector.focusY
            )

            // A pinch leaves fill mode, so a later layout will not snap the content back to fill
            // unless it stops covering an axis.
            this@ZoomController.wasScaledBeyondFill = this@ZoomController.scale > this@ZoomController.getFitScale()
            this@ZoomController.keepFilled = false
            this@ZoomController.applyMatrix()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            super.onScaleEnd(detector)
            if (this@ZoomController.scale == 1f) {
                hasZoomed = false
                this@ZoomController.scaleType = ScaleType.FIT
            } else {
                hasZoomed = true
            }
            isScaling = false

            // request a new layout pass for the view.
            this@ZoomController.view.requestLayout()
            this@ZoomController.applyMatrix()
        }
    }

    /**
     * Assigns a transform listener to receive callbacks after matrix transformations.
     *
     * @param listener The listener to set. Pass `null` to clear.
     */
    fun setMatrixListener(listener: TransformListener?) {
        // Held weakly so the controller does not keep the listener alive.
        this.matrixListener = if (listener == null) null else WeakReference(listener)
    }

    /**
     * Retrieves the current matrix used for scaling and translation.
     *
     * @return The current matrix instance.
     */
    fun getMatrix(): Matrix {
        return this.matrix
    }

    /**
     * Returns the listener used for matrix transformation callbacks.
     *
     * @return The current listener or `null` if none.
     */
    fun getMatrixListener(): TransformListener? {
        return this.matrixListener?.get()
    }

    /**
     * Returns the view currently controlled by this zoom controller.
     *
     * @return The managed TextureView.
     */
    fun getView(): TextureView {
        return this.view
    }

    /**
     * Handles all touch interactions and delegates to gesture or scale detectors.
     *
     * @param v The view receiving the touch event.
     * @param event The MotionEvent describing the touch.
     * @return True if the event was handled.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Both detectors see every event, and returning true consumes the whole gesture.
        gestureDetector.onTouchEvent(event)
        scaleGestureDetector.onTouchEvent(event)
        val currentPoint = PointF(event.x, event.y)

        // The mask strips the pointer index from multi-touch actions.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                flingRunnable?.cancelFling()
                lastTouchPoint.set(event.x, event.y)
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                lastTouchPoint.set(event.x, event.y)
            }

            MotionEvent.ACTION_MOVE -> {
                // -1 marks a lifted pointer, so the first move after that only resets the
                // reference point instead of jumping by the gap between fingers.
                if (lastTouchPoint.x != -1f) {
                    translateBy(currentPoint.x - lastTouchPoint.x, currentPoint.y - lastTouchPoint.y)
                }
                lastTouchPoint.set(currentPoint.x, currentPoint.y)
            }

            MotionEvent.ACTION_POINTER_UP -> {
                lastTouchPoint.set(-1f, -1f)
            }
        }

        // The matrix is pushed after every event, even when nothing moved.
        this.applyMatrix()
        return true
    }
}
