package ji

import resources.R

/**
 * Theme attributes naming the style of each audio route item.
 */
object ChatAttrs {
    const val ki_commonAudioRouteSpeaker = R.attr.audioRouteSpeakerStyle
    const val ki_commonAudioRouteHeadset = R.attr.audioRouteHeadsetStyle
    const val ki_commonAudioRoutePhone = R.attr.audioRoutePhoneStyle
    const val ki_commonAudioRouteEarpiece = R.attr.audioRouteEarpieceStyle
    const val ki_routeBluetoothSubtitleStyle = R.attr.audioRouteBluetoothSubtitleStyle
}
