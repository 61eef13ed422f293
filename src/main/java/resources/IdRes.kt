/*
 * Gives view ids Kotlin names in one object, grouped by the views that use them. Each constant is
 * exactly the R.id value it names and is inlined at compile time, so code that finds a view by one
 * of these ids only works with a layout that declares that id.
 */
package resources

/**
 * View ids of the bottom sheets, dialogs, rows and audio route items.
 */
object IdRes {
    /** Material's bottom sheet container in a bottom sheet dialog. */
    const val bottomSheet = R.id.design_bottom_sheet

    /**
     * Ids of the whiteboard, loading and upload views and their surrounding layout; stub is a
     * plain view id here, so what a lookup by it returns depends only on which view the layout
     * gives that id.
     */
    const val whiteboardAction = R.id.whiteboardAction
    const val loadingError = R.id.loadingError
    const val progressIndicator = R.id.progressIndicator
    const val toolbar = R.id.toolbar
    const val uploadProgressLayout = R.id.uploadProgressLayout
    const val stub = R.id.stub
    const val contentLayout = R.id.contentLayout
    const val whiteboardTitleText = R.id.whiteboardTitleText
    const val whiteboardInputField = R.id.whiteboardInputField
    const val whiteboardInputLayout = R.id.whiteboardInputLayout
    const val nestedScrollView = R.id.nestedScrollView

    /**
     * Row and dialog ids; secondaryButton and secondButton are two separate ids, so a view given
     * one of them is not found by a lookup of the other.
     */
    const val rowActionButton = R.id.rowActionButton
    const val rowFirstText = R.id.rowFirstText
    const val rowSecondText = R.id.rowSecondText
    const val actionButton = R.id.actionButton
    const val cancelButton = R.id.cancelButton
    const val submitButton = R.id.submitButton
    const val secondaryButton = R.id.secondaryButton
    const val secondButton = R.id.secondButton
    const val buttonContainer = R.id.buttonContainer
    const val titleText = R.id.titleText
    const val firstText = R.id.firstText
    const val secondText = R.id.secondText
    const val inputField = R.id.inputField
    const val inputLayout = R.id.inputLayout
    const val ratingBar = R.id.ratingBar
    const val scrollView = R.id.scrollView
    const val iconImage = R.id.iconImage
    const val textView = R.id.textView
    const val firstImage = R.id.firstImage
    const val secondImage = R.id.secondImage
    const val loadingActionButton = R.id.loadingActionButton
    const val loadingProgressIndicator = R.id.loadingProgressIndicator
    const val loadingFirstText = R.id.loadingFirstText
    const val loadingSecondText = R.id.loadingSecondText
    const val loadingThirdText = R.id.loadingThirdText

    /**
     * File ids, with five numbered text ids from fileFirstText to fileFifthText; code that fills
     * them must use the same numbering the layout does, since each number is its own id.
     */
    const val fileContainer = R.id.fileContainer
    const val fileActionButton = R.id.fileActionButton
    const val fileTypeIcon = R.id.fileTypeIcon
    const val transferTypeIcon = R.id.transferTypeIcon
    const val fileFirstText = R.id.fileFirstText
    const val fileSecondText = R.id.fileSecondText
    const val fileThirdText = R.id.fileThirdText
    const val fileFourthText = R.id.fileFourthText
    const val fileFifthText = R.id.fileFifthText

    /**
     * Audio route ids keep the snake case of their resource names, unlike the camel case names
     * above; route_speaker, route_headset, route_phone and route_earpiece are four separate ids.
     */
    const val route_icon = R.id.route_icon
    const val route_title = R.id.route_title
    const val route_subtitle = R.id.route_subtitle
    const val route_speaker = R.id.route_speaker
    const val route_headset = R.id.route_headset
    const val route_phone = R.id.route_phone
    const val route_earpiece = R.id.route_earpiece
}
