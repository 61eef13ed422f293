package ui

import android.view.View
import android.view.ViewGroup

/**
 * A corner of the call screen a floating view (the small local preview) can sit in.
 */
enum class Corner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

/**
 * Told by [moveToCorner] when the moved view leaves the corner it sat in and when it sits in its
 * new one.
 */
interface CornerListener {

    /**
     * The view now sits in [corner].
     */
    fun onCornerSelected(corner: Corner)

    /**
     * The view has left [corner], the corner it sat in before it was moved to another one.
     */
    fun onCornerDeselected(corner: Corner)
}

/**
 * Moves this view, a child of [coordinator], to [corner] of the area of [coordinator] between the
 * bottom of [topAnchor] and the top of [bottomAnchor] (an anchor that is not shown leaves the
 * coordinator's edge as the bound). The view is moved by its translation, over the medium
 * animation time when [animated]. [listener] is told of the corner the view leaves when that is
 * another one (the corner its center is nearest to), then of [corner] once the view sits there.
 */
fun View.moveToCorner(
    corner: Corner,
    coordinator: ViewGroup,
    topAnchor: View?,
    bottomAnchor: View?,
    animated: Boolean,
    listener: CornerListener?
) {
    val top = topAnchor?.takeIf { it.isShown }?.let { it.y + it.height } ?: 0f
    val bottom = bottomAnchor?.takeIf { it.isShown }?.y ?: coordinator.height.toFloat()
    val toLeft = corner == Corner.TOP_LEFT || corner == Corner.BOTTOM_LEFT
    val toTop = corner == Corner.TOP_LEFT || corner == Corner.TOP_RIGHT
    val x = if (toLeft) 0f else (coordinator.width - width).toFloat()
    val y = if (toTop) top else bottom - height

    val atLeft = this.x + width / 2f < coordinator.width / 2f
    val atTop = this.y + height / 2f < (top + bottom) / 2f
    val current = when {
        atTop && atLeft -> Corner.TOP_LEFT
        atTop -> Corner.TOP_RIGHT
        atLeft -> Corner.BOTTOM_LEFT
        else -> Corner.BOTTOM_RIGHT
    }
    if (current != corner) listener?.onCornerDeselected(current)

    animate().cancel()
    if (!animated) {
        translationX = x - left
        translationY = y - this.top
        listener?.onCornerSelected(corner)
        return
    }
    animate()
        .translationX(x - left)
        .translationY(y - this.top)
        .setDuration(resources.getInteger(android.R.integer.config_mediumAnimTime).toLong())
        .withEndAction { listener?.onCornerSelected(corner) }
        .start()
}

