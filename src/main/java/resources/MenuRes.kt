package resources

/**
 * Menus of the library's screens.
 */
object MenuRes {
    const val whiteboardMenu = R.menu.whiteboard_menu
}
