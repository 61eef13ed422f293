package app.listeners

/**
 * Listens to the host screen's layout: the window insets, the offsets and margins left free by
 * its bars and anchors, and the height of what covers it. Each method does nothing unless
 * overridden, so a listener takes only the events it needs.
 */
interface HostEventListener {
    fun onTopInset(top: Int) {}
    fun onLeftInset(left: Int) {}
    fun onRightInset(right: Int) {}
    fun onBottomInset(bottom: Int) {}

    fun onTopOffsetChanged(value: Int) {}
    fun onBottomOffsetChanged(value: Int) {}
    fun onStartOffsetChanged(margin: Int) {}
    fun onEndOffsetChanged(margin: Int) {}

    fun onHeightChanged(height: Int) {}
    fun onStartMarginChanged(ltrStartMargin: Int) {}
    fun onEndMarginChanged(ltrEndMargin: Int) {}
    fun onScrollChanged(offset: Int) {}
}
