package resources

/**
 * Theme attributes and styleables of the collaboration bottom sheets.
 */
object StringRes {
    /** Theme attribute naming the collaboration theme. */
    const val collaborationThemeAttr = R.attr.collaborationTheme
    const val whiteboardStyle = R.attr.collaborationWhiteboardStyle
    const val textEditorStyle = R.attr.collaborationTextEditorStyle

    /** Material's bottom sheet layout attributes. */
    @JvmField
    val bottomSheetBehaviorLayout = R.styleable.BottomSheetBehavior_Layout
    const val bottomSheetBehaviorLayoutPeekHeight = R.styleable.BottomSheetBehavior_Layout_behavior_peekHeight
    const val bottomSheetBehaviorLayoutHideable = R.styleable.BottomSheetBehavior_Layout_behavior_hideable

    /** The collaboration bottom sheet's own attributes: anchor offset and initial state. */
    @JvmField
    val bottomSheetBehavior = R.styleable.CalmevoBottomSheetBehavior
    const val bottomSheetBehaviorAnchorOffset = R.styleable.CalmevoBottomSheetBehavior_behavior_anchorOffset
    const val bottomSheetBehaviorState = R.styleable.CalmevoBottomSheetBehavior_behavior_state
}
