package ji

import resources.R

/**
 * Styles of the chat messages, the chat's date header and the audio route titles.
 */
object ChatStyles {
    const val styleOwn = R.style.ChatMessageOwn
    const val styleOther = R.style.ChatMessageOther
    const val stickyHeaderTheme = R.style.ChatStickyHeader

    const val ki_routeTitleStyle = R.style.AudioRouteTitle
    const val ki_routeConnectedTitleStyle = R.style.AudioRouteConnectedTitle
}
