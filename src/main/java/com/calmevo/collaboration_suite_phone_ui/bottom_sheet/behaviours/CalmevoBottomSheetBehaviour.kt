package com.calmevo.collaboration_suite_phone_ui.bottom_sheet.behaviours

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.NestedScrollingChild
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import resources.StringRes
import widget.SheetContentView
import java.lang.ref.WeakReference
import java.util.Vector
import kotlin.math.abs
import kotlin.math.max

@SuppressLint("PrivateResource")
internal class CalmevoBottomSheetBehaviour<V : View>(context: Context, attrs: AttributeSet?) : CoordinatorLayout.Behavior<V>(context, attrs) {

    /** Callback for monitoring events about bottom sheets.  */
    abstract class BottomSheetCallback {

        /**
         * Called when the bottom sheet changes its state.
         *
         * @param bottomSheet The bottom sheet view.
         * @param newState    The new state. This will be one of [STATE_DRAGGING], [STATE_SETTLING],
         * [STATE_EXPANDED], [STATE_COLLAPSED], [STATE_HIDDEN], or [STATE_HALF_EXPANDED].
         */
        abstract fun onStateChanged(bottomSheet: View, newState: Int)

        /**
         * Called when the bottom sheet is being dragged.
         *
         * @param bottomSheet The bottom sheet view.
         * @param slideOffset The new offset of this bottom sheet within [-1,1] range. Offset
         * increases as this bottom sheet is moving upward. From 0 to 1 the sheet is between collapsed
         * and expanded states and from -1 to 0 it is between hidden and collapsed states.
         */
        abstract fun onSlide(bottomSheet: View, slideOffset: Float)

        /**
         * Called with the current state when the slide offset changes after a layout or a settle.
         */
        abstract fun onStateSlide(bottomSheet: View, state: Int, slideOffset: Float)
    }

    /**
     * Gets the current state of the bottom sheet.
     *
     * @return One of [CalmevoBottomSheetBehaviour.STATE_EXPANDED], [CalmevoBottomSheetBehaviour.STATE_COLLAPSED],
     * [CalmevoBottomSheetBehaviour.STATE_DRAGGING], [CalmevoBottomSheetBehaviour.STATE_SETTLING], [CalmevoBottomSheetBehaviour.STATE_HIDDEN], or
     * [CalmevoBottomSheetBehaviour.STATE_HALF_EXPANDED].
     */
    /**
     * Sets the state of the bottom sheet. The bottom sheet will transition to that state with
     * animation.
     *
     * @param state One of [CalmevoBottomSheetBehaviour.STATE_COLLAPSED], [CalmevoBottomSheetBehaviour.STATE_EXPANDED],
     * [CalmevoBottomSheetBehaviour.STATE_HALF_EXPANDED] or [CalmevoBottomSheetBehaviour.STATE_HIDDEN].
     */
    var state: Int
        get() = sheetState
        set(state) {
            // Before the first layout there is no view to animate. Resting states are only
            // recorded and applied by onLayoutChild, and anything else is silently dropped.
            val reference = viewRef
            if (reference == null) {
                if (state == STATE_COLLAPSED || state == STATE_EXPANDED ||
                    state == STATE_HALF_EXPANDED ||
                    hideable && state == STATE_HIDDEN
                ) {
                    sheetState = state
                    stableState = state
                }
                return
            }
            val child: View = reference.get() ?: return

            val top: Int = when {
                state == STATE_EXPANDED -> expandedOffset
                // HALF_EXPANDED is accepted only when fitToContents is false, and HIDDEN only when
                // hideable. Otherwise they fall through to the throw.
                !fitToContents && state == STATE_HALF_EXPANDED -> halfExpandedOffset
                hideable && state == STATE_HIDDEN -> parentHeightOrDefault()
                state == STATE_COLLAPSED -> collapsedOffset
                else -> throw IllegalArgumentException("Illegal state argument: $state")
            }

            // SETTLING is reported before the slide starts, so callbacks see it ahead of the final
            // state.
            if (state != sheetState) setInternalState(STATE_SETTLING)

            // smoothSlideViewTo returns false when the view is already at top. The target state is
            // then set directly instead of scheduling a settle.
            if (viewDragHelper!!.smoothSlideViewTo(child, child.left, top))
                ViewCompat.postOnAnimation(child, SettleRunnable(child, state)) else setInternalState(
                state
            )
        }

    private var viewDragHelper: ViewDragHelper? = null

    private var ignoreEvents = false

    private var nestedScrolled = false

    private var parentHeight = 0

    private var viewRef: WeakReference<V>? = null

    private var nestedScrollingChildRef: WeakReference<View>? = null

    /**
     * Created on the first addBottomSheetCallback. Until then every notification is skipped.
     */
    private var callbacks: Vector<BottomSheetCallback>? = null

    private var activePointerId: Int = 0

    private var initialY: Int = 0

    private var touchingScrollingChild: Boolean = false

    private var velocityTracker: VelocityTracker? = null

    /** Expanded offset in pixels.  */
    private var expandedOffset = 0

    /** Collapsed offset in pixels.  */
    private var collapsedOffset = 0

    /** Half expanded offset in pixels.  */
    private var halfExpandedOffset = 0

    /** Last slide offset dispatched to the callbacks.  */
    private var slideOffset: Float = 0.toFloat()

    private var lastOrientation = Configuration.ORIENTATION_PORTRAIT

    /**
     * While locked, drags, nested scrolls and flings are ignored, but setting state still
     * animates.
     */
    var locked = false

    private var peekHeightValue = 0

    var skipCollapsed = false

    /**
     * Whether the height of the expanded sheet is determined by the height of its contents, or if it
     * is expanded in two stages (at the anchor offset, then at the full height of its contents).
     * Default value is true.
     *
     * @return whether the height of the expanded sheet is determined by the height of its contents.
     */
    /**
     * Sets whether the height of the expanded sheet is determined by the height of its contents, or
     * if it is expanded in two stages (at the anchor offset, then at the full height of its contents).
     * Default value is true.
     *
     * @param fitToContents whether or not to fit the expanded sheet to its contents.
     */
    var fitToContents = true

    /**
     * Whether the bottom sheet can be hidden by swiping down. False by default.
     *
     * @return whether the bottom sheet can be hidden by swiping down.
     */
    /**
     * Sets whether the bottom sheet can be hidden by swiping down. False by default.
     *
     * @param hideable whether the bottom sheet can be hidden by swiping down.
     */
    var hideable: Boolean = false

    /**
     * Gets the height of the bottom sheet when it is collapsed.
     *
     * @return The height of the collapsed bottom sheet in pixels.
     */
    val peekHeight: Int
        get() = peekHeightValue

    /**
     * sheetState includes the transient DRAGGING and SETTLING. stableState only ever holds the
     * last resting state.
     */
    private var sheetState: Int = STATE_HIDDEN

    private var stableState: Int = STATE_HIDDEN

    private var anchorOffsetValue = -1

    private val minFlingVelocity: Float

    private val maxFlingVelocity: Float

    private val gestureDetector: GestureDetector = GestureDetector(context, object : GestureDetector.OnGestureListener {
        override fun onDown(e: MotionEvent): Boolean = false

        override fun onShowPress(e: MotionEvent) {}

        override fun onSingleTapUp(e: MotionEvent): Boolean =
            if (e.pointerCount == 1) viewRef?.get()?.parent?.let { parent -> (parent as? ViewGroup)?.let { it.performClick() } } ?: false
            else false

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean = false

        override fun onLongPress(e: MotionEvent) {}

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean = false
    })

    /**
     * Tracks the velocity of nested scrolling, to know when the user is flinging the sheet.
     */
    private class FlingTracker {
        private var lastTime: Long = 0
        var velocity: Float = 0.toFloat()
            private set

        fun reset() {
            lastTime = 0
            velocity = 0f
        }

        fun update(dY: Int) {
            // Wall-clock milliseconds, so velocity depends on the time between scroll callbacks.
            val currentTime = System.currentTimeMillis()
            if (lastTime != 0L) {
                // This gives px/s from the last two updates. For example, dy 30 over 10 ms is
                // 3000. The first update after a reset only records the time.
                velocity = dY.toFloat() / (currentTime - lastTime) * 1000
            }
            lastTime = currentTime
        }
    }

    private val flingTracker = FlingTracker()

    private var lastChildTop = -1

    private val dragCallback = object : ViewDragHelper.Callback() {

        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            // Once dragging, the same capture is kept for every later pointer check.
            if (sheetState == STATE_DRAGGING) return true

            if (!touchingScrollingChild) {
                // When expanded, the sheet is captured for the active pointer only if its
                // scrolling content can still scroll up.
                if (sheetState == STATE_EXPANDED && activePointerId == pointerId &&
                    nestedScrollingChildRef?.get()?.canScrollVertically(-1) == true
                ) {
                    return true
                }

                return viewRef?.get() == child
            }

            return true
        }

        override fun onViewDragStateChanged(state: Int) {
            if (locked) return
            if (state == ViewDragHelper.STATE_DRAGGING) setInternalState(STATE_DRAGGING)
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            updateSlideOffset(top)
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            if (locked) return
            var targetState: Int
            val top: Int

            // This branch is taken for every negative yvel, in px/s, where negative means upward.
            if (yvel < 0f) { // Moving Up
                // The sheet goes fully expanded when fitting contents, on an upward fling of at
                // least 4000 px/s, or when it did not start collapsed. Otherwise it stops at the
                // anchor.
                if (fitToContents || yvel <= -4000f || stableState != STATE_COLLAPSED) {
                    top = expandedOffset
                    targetState = STATE_EXPANDED
                } else {
                    top = halfExpandedOffset
                    targetState = STATE_HALF_EXPANDED
                }
            } else if (yvel > THRESHOLD_FLING_VELOCITY) { // Moving Down
                // A downward fling from expanded slower than 10000 px/s stops at the anchor
                // instead of collapsing.
                if (!fitToContents && yvel < THRESHOLD_FLING_VELOCITY_LONG && stableState == STATE_EXPANDED) {
                    top = halfExpandedOffset
                    targetState = STATE_HALF_EXPANDED
                } else if (skipCollapsed) {
                    if (!fitToContents) {
                        top = halfExpandedOffset
                        targetState = STATE_HALF_EXPANDED
                    } else if (hideable && shouldSkipCollapsed(releasedChild, yvel)) {
                        top = parentHeightOrDefault()
                        targetState = STATE_HIDDEN
                    } else {
                        top = when (lastStableState) {
                            STATE_HALF_EXPANDED -> halfExpandedOffset
                            STATE_COLLAPSED -> collapsedOffset
                            else -> expandedOffset
                        }
                        targetState = if (stableState == STATE_HIDDEN) STATE_EXPANDED else stableState
                    }
                } else {
                    top = collapsedOffset
                    targetState = STATE_COLLAPSED
                }

            } else {
                // With zero velocity the nearer of expanded and collapsed wins. For example, with
                // expanded 800, collapsed 1800 and top 1200, the distances are 400 and 600, so it
                // expands.
                if (abs(releasedChild.top - expandedOffset) < abs(releasedChild.top - collapsedOffset)) {
                    top = expandedOffset
                    targetState = STATE_EXPANDED
                } else {
                    if (skipCollapsed) {
                        if (hideable && shouldSkipCollapsed(
                                releasedChild,
                                yvel
                            )
                        ) {
                            top = parentHeightOrDefault()
                            targetState = STATE_HIDDEN
                        } else {
                            top = when (lastStableState) {
                                STATE_HALF_EXPANDED -> halfExpandedOffset
                                STATE_COLLAPSED -> collapsedOffset
                                else -> expandedOffset
                            }
                            targetState = if (stableState == STATE_HIDDEN) STATE_EXPANDED else stableState
                        }
                    } else {
                        top = collapsedOffset
                        targetState = STATE_COLLAPSED
                    }
                }
            }

            // settleCapturedViewAt returns false when the view is already at top, so the state is
            // applied at once.
            if (viewDragHelper!!.settleCapturedViewAt(releasedChild.left, top)) {
                setInternalState(STATE_SETTLING)
                ViewCompat.postOnAnimation(
                    releasedChild, SettleRunnable(
                        releasedChild, targetState
                    )
                )
            } else {
                setInternalState(targetState)
            }
        }

        // The drag range runs from expandedOffset down to collapsedOffset, or to the parent bottom
        // when hideable.
        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int =
            clamp(top, expandedOffset, if (hideable) parentHeightOrDefault() else collapsedOffset )

        // Horizontal movement is always cancelled.
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int = child.left

        override fun getViewVerticalDragRange(child: View): Int = (if (hideable) parentHeightOrDefault() else collapsedOffset) - expandedOffset

        fun clamp(amount: Int, low: Int, high: Int): Int = when {
            amount < low -> low
            amount > high -> high
            else -> amount
        }

    }

    init {
        var array = context.obtainStyledAttributes(attrs, StringRes.bottomSheetBehaviorLayout)
        setPeekHeight(array.getDimensionPixelSize(StringRes.bottomSheetBehaviorLayoutPeekHeight, 0))
        hideable = array.getBoolean(StringRes.bottomSheetBehaviorLayoutHideable, false)
        array.recycle()

        array = context.obtainStyledAttributes(attrs, StringRes.bottomSheetBehavior)
        attrs?.let {
            // The anchor attribute is read only when attrs is non-null. A missing or negative
            // value keeps fitToContents true.
            halfExpandedOffset = array.getDimension(StringRes.bottomSheetBehaviorAnchorOffset, -1f).toInt()
            anchorOffsetValue = halfExpandedOffset
            fitToContents = halfExpandedOffset < 0
            sheetState = array.getInt(StringRes.bottomSheetBehaviorState, STATE_COLLAPSED)
        }
        array.recycle()

        val configuration = ViewConfiguration.get(context)
        minFlingVelocity = configuration.scaledMinimumFlingVelocity.toFloat()
        maxFlingVelocity = configuration.scaledMaximumFlingVelocity.toFloat()
    }

    /**
     * Gets the anchor offset of the half expanded state in pixels, or a negative value if none is set.
     */
    val anchorOffset: Int
        get() = anchorOffsetValue

    val lastStableState: Int
        get() = stableState

    /**
     * Sets the height of the bottom sheet when it is collapsed.
     *
     * @param peekHeight The height of the collapsed bottom sheet in pixels.
     */
    fun setPeekHeight(peekHeight: Int) {
        // The stored peek is clamped to 0 or more, while collapsedOffset is computed from the
        // argument as given.
        this.peekHeightValue = max(0, peekHeight)
        this.collapsedOffset = this.parentHeightOrDefault() - peekHeight
    }

    /**
     * Adds a callback to be notified of bottom sheet events.
     *
     * @param callback The callback to notify when bottom sheet events occur.
     */
    fun addBottomSheetCallback(callback: BottomSheetCallback) {
        if (callbacks == null) callbacks = Vector()
        callbacks!!.add(callback)
    }

    /**
     * Removes a previously added callback.
     *
     * @param callback The callback to be removed.
     * @see addBottomSheetCallback
     */
    fun removeBottomSheetCallback(callback: BottomSheetCallback) {
        callbacks?.remove(callback)
    }

    fun setAnchorOffset(anchorOffset: Int) {
        this.anchorOffsetValue = anchorOffset
        this.fitToContents = anchorOffset < 0
        // For example, an anchor of 600 in a 2000 px parent gives 1400. A negative anchor means no
        // half-expanded stop.
        this.halfExpandedOffset = if (anchorOffset >= 0) parentHeightOrDefault() - anchorOffset else 0
    }

    /**
     * Gets the ratio for the given state in relation to the current anchor offset.
     *
     *
     * In the [STATE_EXPANDED] state the value is 1.0, in the [STATE_HALF_EXPANDED] state it is
     * ([collapsedOffset] - [halfExpandedOffset]) / ([collapsedOffset] - [expandedOffset]).
     * For all other states the value is 0.
     *
     * @param state One of [STATE_DRAGGING], [STATE_COLLAPSED], [STATE_EXPANDED], [STATE_HALF_EXPANDED]
     * @return The ratio for the given state
     */
    fun getStateOffsetRatio(state: Int): Float =
        when (state) {
            STATE_EXPANDED -> 1.0f
            // With collapsed 1800, half 1400 and expanded 800, this is 400 / 1000 = 0.4. The
            // division is in Float, so equal collapsed and expanded offsets give NaN or infinity
            // instead of throwing.
            STATE_HALF_EXPANDED -> (collapsedOffset - halfExpandedOffset).toFloat() / (collapsedOffset - expandedOffset)
            STATE_COLLAPSED -> 0F
            else -> 0F
        }

    override fun onLayoutChild(parent: CoordinatorLayout, child: V, layoutDirection: Int): Boolean {
        if (ViewCompat.getFitsSystemWindows(parent) && !ViewCompat.getFitsSystemWindows(child)) {
            child.fitsSystemWindows = true
        }

        // Only manage our layout if the child is a SheetContentView
        if (child !is SheetContentView) return false

        val sv = child as SheetContentView
        val savedTop = sv.top

        // First let the parent lay it out
        parent.onLayoutChild(child, layoutDirection)
        // Save the parent height
        parentHeight = parent.height

        // Calculate different offsets for each state
        expandedOffset = max(0, parentHeightOrDefault() - sv.height)
        // collapsedOffset is never above expandedOffset. For example, a 150 px sheet in a 2000 px
        // parent has expandedOffset 1850, so with a 200 px peek it collapses at 1850, not 1800.
        collapsedOffset = max(parentHeightOrDefault() - peekHeight, expandedOffset)
        // With the default anchorOffset of -1 this is one pixel below the parent.
        halfExpandedOffset = parentHeightOrDefault() - anchorOffset

        // Offset the bottom sheet
        when (sheetState) {
            // offsetTopAndBottom is relative, so these values move the child from wherever
            // parent.onLayoutChild just placed it.
            STATE_EXPANDED -> ViewCompat.offsetTopAndBottom(child, expandedOffset)
            STATE_HALF_EXPANDED -> ViewCompat.offsetTopAndBottom(child, halfExpandedOffset)
            STATE_COLLAPSED -> ViewCompat.offsetTopAndBottom(child, collapsedOffset)
            STATE_HIDDEN -> ViewCompat.offsetTopAndBottom(child, parentHeightOrDefault())
            // The parent layout resets the child's position, so mid-drag or mid-settle the sheet
            // is moved back to the top it had before this layout.
            STATE_SETTLING -> ViewCompat.offsetTopAndBottom(child, savedTop - child.getTop())
            STATE_DRAGGING -> ViewCompat.offsetTopAndBottom(child, savedTop - child.getTop())
        }

        dispatchOnSlide(child)

        // The drag helper is created once, at first layout. Touch handlers dereference it with !!
        // and fall back to false in their catch blocks until then.
        if (viewDragHelper == null) viewDragHelper = ViewDragHelper.create(parent, dragCallback)

        viewRef = WeakReference(child)
        // This holds the first NestedScrollingChild found depth-first, which may be the sheet
        // itself, or null.
        nestedScrollingChildRef = WeakReference(findScrollingChild(child))

        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        return try {
            // Multi-touch gestures and a locked sheet are never intercepted.
            if (locked || event.pointerCount > 1) {
                return false
            }

            val action = event.actionMasked

            // A sheet that is not visible marks the gesture as ignored, so its remaining events
            // pass through until UP or CANCEL clears the flag.
            if (!isSheetVisible(child)) {
                ignoreEvents = true
                return false
            }

            if (action == MotionEvent.ACTION_DOWN) resetTouchState()

            if (child is SheetContentView) (child as SheetContentView).getTop().let { lastChildTop = it }

            if (velocityTracker == null) velocityTracker = VelocityTracker.obtain()
            velocityTracker!!.addMovement(event)

            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    initialY = event.y.toInt()
                    val scroll = nestedScrollingChildRef?.get()
                    if (scroll != null && isSheetVisible(child)) {
                        activePointerId = event.getPointerId(event.actionIndex)
                        touchingScrollingChild = true
                    }
                    ignoreEvents =
                        activePointerId == MotionEvent.INVALID_POINTER_ID && !isSheetVisible(child )
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    touchingScrollingChild = false
                    activePointerId = MotionEvent.INVALID_POINTER_ID
                    // Reset the ignore flag
                    if (ignoreEvents) {
                        ignoreEvents = false
                        return false
                    }
                }
                else -> {}
            }

            // When the helper holds a view other than the sheet, interception stops so that view
            // keeps receiving the gesture.
            val preventScrolling = viewDragHelper!!.capturedView != null &&
                    viewDragHelper!!.capturedView !is SheetContentView

            if (preventScrolling) return false

            if (!ignoreEvents && viewDragHelper!!.shouldInterceptTouchEvent(event)) {
                return true
            }

            val scroll = nestedScrollingChildRef?.get()

            action == MotionEvent.ACTION_MOVE &&
                    scroll != null && !ignoreEvents && sheetState != STATE_DRAGGING && !isSheetVisible(child ) &&
                    viewDragHelper != null &&
                    abs(
                        initialY - event.y
                    ) > viewDragHelper!!.touchSlop
        } catch (e: Throwable) {
            false
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        return try {
            // Taps reach the gesture detector before the locked and multi-touch checks, so a
            // locked sheet still forwards clicks.
            gestureDetector.onTouchEvent(event)
            if (locked || event.pointerCount > 1) return false

            // The drag helper gets events only after it has captured a SheetContentView.
            val preventScrolling = viewDragHelper?.capturedView != null &&
                    viewDragHelper?.capturedView is SheetContentView

            if (preventScrolling) viewDragHelper?.processTouchEvent(event)

            val action = event.actionMasked

            if (!isSheetVisible(child)) return false

            // A new DOWN during an active drag is consumed, keeping the drag.
            if (action == MotionEvent.ACTION_DOWN) if (sheetState == STATE_DRAGGING) return true

            if (child is SheetContentView) (child as SheetContentView).getTop().let { lastChildTop = it }

            if (action == MotionEvent.ACTION_DOWN) resetTouchState()

            if (velocityTracker == null) velocityTracker = VelocityTracker.obtain()
            velocityTracker!!.addMovement(event)

            if (action == MotionEvent.ACTION_MOVE && !ignoreEvents) {
                // The sheet is captured only after the finger has moved beyond the touch slop from
                // initialY.
                if (Math.abs(initialY - event.y) > viewDragHelper!!.touchSlop && child is SheetContentView) {
                    viewDragHelper!!.captureChildView(child, event.getPointerId(event.actionIndex))
                }
            }
            false

        } catch (e: Throwable) {
            false
        }
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        if (locked) return false
        nestedScrolled = false
        return axes and View.SCROLL_AXIS_VERTICAL != 0
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        // Fling-driven (non-touch) scrolls never move the sheet. Only the tracked scrolling child
        // does.
        if (type == ViewCompat.TYPE_NON_TOUCH) return
        if (target != nestedScrollingChildRef?.get()) return

        flingTracker.update(dy)

        val currentTop = child.top
        val newTop = currentTop - dy
        // Crossing the anchor, upward from collapsed or downward from expanded, snaps the sheet to
        // halfExpandedOffset and consumes the whole scroll.
        if (!fitToContents && stableState == STATE_COLLAPSED && newTop < halfExpandedOffset ||
            stableState == STATE_EXPANDED && newTop > halfExpandedOffset
        ) {
            consumed[1] = dy
            ViewCompat.offsetTopAndBottom(child, halfExpandedOffset - currentTop)
        } else if (dy > 0) { // Upward
            // The sheet stops exactly at expandedOffset and consumes only the distance left. For
            // example, with top 820, expanded 800 and dy 50, it consumes 20.
            if (newTop <= expandedOffset) {
                consumed[1] = currentTop - expandedOffset
                ViewCompat.offsetTopAndBottom(child, -consumed[1])
                setInternalState(STATE_EXPANDED)
            } else {
                if (locked) return
                consumed[1] = dy
                ViewCompat.offsetTopAndBottom(child, -dy)
                setInternalState(STATE_DRAGGING)
            }
        } else if (dy < 0) { // Downward
            // The sheet moves down only once its content is scrolled to the top.
            if (!target.canScrollVertically(-1)) {
                // A sheet that cannot hide stops at collapsedOffset instead of following the
                // scroll.
                if (newTop > collapsedOffset && !hideable) {
                    if (!skipCollapsed || !fitToContents) {
                        consumed[1] = currentTop - collapsedOffset
                        ViewCompat.offsetTopAndBottom(child, -consumed[1])
                        if (!skipCollapsed) setInternalState(STATE_COLLAPSED)
                        else if (!fitToContents) setInternalState(STATE_HALF_EXPANDED)
                    }
                } else {
                    if (locked) return
                    consumed[1] = dy
                    ViewCompat.offsetTopAndBottom(child, -dy)
                    setInternalState(STATE_DRAGGING)
                }
            }
        }

        updateSlideOffset(child.top)

        nestedScrolled = true
    }

    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: V, target: View, velocityX: Float, velocityY: Float): Boolean {
        if (locked) return false
        // Flings from the tracked child are consumed unless the sheet is expanded, so content does
        // not fling while the sheet moves.
        return target === nestedScrollingChildRef?.get() &&
                (sheetState != STATE_EXPANDED || super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY))
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, type: Int) {
        // Reaching the top always ends as EXPANDED, whether or not a nested scroll moved the
        // sheet.
        if (child.top == expandedOffset) {
            if (stableState != STATE_EXPANDED) setInternalState(STATE_EXPANDED)
            return
        }

        if (nestedScrollingChildRef != null &&
            target == nestedScrollingChildRef!!.get() &&
            nestedScrolled
        ) {

            val targetTop: Int
            var targetState: Int

            val currentTop = child.top

            targetState = stableState

            // Positive velocity means upward, matching dy > 0 in onNestedPreScroll. The tracker is
            // reset so the next gesture starts fresh.
            val yVel = flingTracker.velocity
            flingTracker.reset()

            if (yVel > minFlingVelocity) {
                if (fitToContents || stableState != STATE_COLLAPSED) {
                    targetTop = expandedOffset
                    targetState = STATE_EXPANDED
                } else {
                    targetTop = halfExpandedOffset
                    targetState = STATE_HALF_EXPANDED
                }
            } else if (yVel < -minFlingVelocity) {
                if (!fitToContents && stableState == STATE_EXPANDED) {
                    targetTop = halfExpandedOffset
                    targetState = STATE_HALF_EXPANDED
                } else {
                    if (skipCollapsed) {
                        if (hideable) {
                            targetTop = parentHeightOrDefault()
                            targetState = STATE_HIDDEN
                        } else
                            targetTop = currentTop
                    } else {
                        targetTop = collapsedOffset
                        targetState = STATE_COLLAPSED
                    }
                }
            } else if (fitToContents) {
                if (skipCollapsed) {
                    targetTop = expandedOffset
                    targetState = STATE_EXPANDED

                } else if (abs(currentTop - expandedOffset) < abs(currentTop - collapsedOffset)) {
                    targetTop = expandedOffset
                    targetState = STATE_EXPANDED
                } else {
                    targetTop = collapsedOffset
                    targetState = STATE_COLLAPSED
                }
            } else if (currentTop > halfExpandedOffset * 1.25 && !skipCollapsed) {
                targetTop = collapsedOffset
                targetState = STATE_COLLAPSED
            } else if (currentTop < halfExpandedOffset * .5) {
                targetTop = expandedOffset
                targetState = STATE_EXPANDED
            } else {
                targetTop = halfExpandedOffset
                targetState = STATE_HALF_EXPANDED
            }

            if (viewDragHelper!!.smoothSlideViewTo(child, child.left, targetTop)) {
                setInternalState(STATE_SETTLING)
                ViewCompat.postOnAnimation(
                    child, SettleRunnable(
                        child, targetState
                    )
                )
            } else {
                setInternalState(targetState)
            }
            nestedScrolled = false
        }
    }

    override fun onSaveInstanceState(parent: CoordinatorLayout, child: V): Parcelable? {
        val superState = super.onSaveInstanceState(parent, child) ?: return null
        return SavedState(superState, sheetState)
    }

    override fun onRestoreInstanceState(parent: CoordinatorLayout, child: V, state: Parcelable) {
        // Any other Parcelable type makes this cast throw.
        val ss = state as SavedState
        super.onRestoreInstanceState(parent, child, ss.superState)
        // Intermediate states are restored as collapsed state
        if (ss.state == STATE_DRAGGING || ss.state == STATE_SETTLING) {
            sheetState = STATE_COLLAPSED
        } else {
            sheetState = ss.state
        }
        stableState = sheetState
    }

    private fun parentHeightOrDefault(): Int {
        // parentHeight stays 0 until the first layout, so offsets computed earlier (setPeekHeight
        // in init, setAnchorOffset) use 5000. onLayoutChild recomputes them with the real height.
        return if (parentHeight == 0) DEFAULT_PARENT_HEIGHT else parentHeight
    }

    private fun findScrollingChild(view: View?): View? {
        // Depth-first search, so the first scrollable descendant wins and later ones are never
        // tracked.
        if (view is NestedScrollingChild) {
            return view
        }

        if (view is ViewGroup) {
            val childCount = view.childCount
            for (i in 0 until childCount) {
                val scrollingChild = findScrollingChild(view.getChildAt(i))
                if (scrollingChild != null) return scrollingChild
            }
        }
        return null
    }

    private fun isSheetVisible(child: View?) = child?.let {
        // A hidden sheet sits at the parent height, so it fails this check even while shown.
        child.isShown && parentHeightOrDefault() > child.top
    } ?: false

    private fun resetTouchState() {
        activePointerId = MotionEvent.INVALID_POINTER_ID
        if (velocityTracker != null) {
            // The tracker is released on each DOWN. A new one is obtained on the next event.
            velocityTracker!!.recycle()
            velocityTracker = null
        }
    }

    private fun dispatchOnSlide(sheet: View) {
        val top = sheet.top
        // Slide offset is 0 at collapsed and 1 at expanded, and negative below collapsed, scaled
        // by the peek height. For example, with parent 2000, sheet 1200 and peek 200,
        // expandedOffset is 800 and collapsedOffset is 1800. A top of 1300 gives 500 / 1000 = 0.5,
        // and a top of 1900 gives -100 / 200 = -0.5.
        val slideOffset = (collapsedOffset - top).toFloat() / (if (top > collapsedOffset) peekHeight else collapsedOffset - expandedOffset)
        val currentOrientation = sheet.context.resources.configuration.orientation
        // Callbacks fire only when the value or the orientation changed, so a rotation re-sends
        // onStateSlide even if the offset is the same.
        if (slideOffset != this.slideOffset || lastOrientation != currentOrientation) {
            this.slideOffset = slideOffset
            this.lastOrientation = currentOrientation
            callbacks?.forEach {
                it.onStateSlide(sheet, sheetState, slideOffset)
            }
        }
    }

    private fun updateSlideOffset(top: Int) {
        viewRef?.get()?.let {
            // Same formula as dispatchOnSlide. The divisor is converted to Float, so the Int
            // numerator is divided as a float rather than truncated.
            notifySlide(it, (collapsedOffset - top) / (if (top > collapsedOffset ) peekHeight else collapsedOffset - expandedOffset).toFloat())
        }
    }

    private fun notifySlide(bottomSheet: View, slideOffset: Float) {
        callbacks?.forEach { it.onSlide(bottomSheet, slideOffset) }
    }

    private fun notifyStateChanged(bottomSheet: View, newState: Int) {
        callbacks?.forEach { it.onStateChanged(bottomSheet, newState) }
    }

    private fun setInternalState(state: Int) {
        // Repeated states are dropped, so callbacks never see the same state twice in a row.
        if (sheetState == state) return

        // HIDDEN counts as a resting state only when hideable.
        if (state == STATE_COLLAPSED || state == STATE_EXPANDED || state == STATE_HALF_EXPANDED ||
            hideable && state == STATE_HIDDEN
        ) stableState = state

        sheetState = state

        // Callbacks run after sheetState is assigned, so reading state inside them returns the new
        // value.
        viewRef?.get()?.let { notifyStateChanged(it, state) }
    }

    /**
     * A utility function to get the [CalmevoBottomSheetBehaviour] associated with the `view`.
     *
     * @param view The [View] with [CalmevoBottomSheetBehaviour].
     * @return The [CalmevoBottomSheetBehaviour] associated with the `view`.
     */
    companion object {

        /** The bottom sheet is dragging.  */
        const val STATE_DRAGGING = 1

        /** The bottom sheet is settling.  */
        const val STATE_SETTLING = 2

        /** The bottom sheet is expanded.  */
        const val STATE_EXPANDED = 4

        /**
         * The bottom sheet is partially visible at a middle anchor point when expanded with
         * [CalmevoBottomSheetBehaviour.fitToContents] set to false.
         */
        const val STATE_HALF_EXPANDED = 3

        /** The bottom sheet is collapsed.  */
        const val STATE_COLLAPSED = 5

        /** The bottom sheet is hidden.  */
        const val STATE_HIDDEN = 6

        /**
         * This is used as the parent height until the first layout sets it.
         */
        private const val DEFAULT_PARENT_HEIGHT = 5000

        private const val THRESHOLD_FLING_VELOCITY_LONG = 10000f

        /**
         * Velocities in px/s, compared against the ViewDragHelper release velocity.
         */
        private const val THRESHOLD_FLING_VELOCITY = 300f

        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): CalmevoBottomSheetBehaviour<V> {
            // This throws if the view is not in a CoordinatorLayout or has a different behavior.
            val params = view.layoutParams as? CoordinatorLayout.LayoutParams
                ?: throw IllegalArgumentException("The view is not a child of CoordinatorLayout")
            (params.behavior as? CalmevoBottomSheetBehaviour<*>)?.let { return it as CalmevoBottomSheetBehaviour<V> }
                ?: throw IllegalArgumentException("The view is not associated with CalmevoBottomSheetBehaviour")
        }
    }

    private fun shouldSkipCollapsed(child: View, yvel: Float): Boolean =
        if (skipCollapsed) true
        else child.top >= collapsedOffset && (abs(child.top + yvel * 0.1f - collapsedOffset) / peekHeight) > 0.5f

    private inner class SettleRunnable(private val view: View, private val targetState: Int) : Runnable {

        override fun run() {
            // continueSettling re-posts itself every frame until the helper finishes. Then the
            // target state and a final onStateSlide are applied.
            if (viewDragHelper!!.continueSettling(true)) {
                ViewCompat.postOnAnimation(view, this)
            } else {
                if (sheetState != targetState) setInternalState(targetState)
                dispatchOnSlide(view)
            }
        }
    }

    /** State persisted across instances  */
    class SavedState : View.BaseSavedState {
        val state: Int

        constructor(superState: Parcelable, state: Int) : super(superState) {
            this.state = state
        }

        constructor(source: Parcel) : super(source) {
            this.state = source.readInt()
        }

        /**
         * The field order here must match the Parcel constructor, which reads the state after the
         * super state.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(this.state)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(`in`: Parcel): SavedState = SavedState(`in`)

                override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
            }
        }
    }
}
