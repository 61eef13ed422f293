/*
 * Accepts only selected audio route events; every other event returns false.
 */
package com.privator.android_sdk.call

import audioroute.AudioRouteEvent

internal object ParticipantFilter : (AudioRouteEvent) -> Boolean {
    override fun invoke(event: AudioRouteEvent): Boolean = event is AudioRouteEvent.Selected
}
