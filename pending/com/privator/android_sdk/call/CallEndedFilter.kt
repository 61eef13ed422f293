/*
 * Matches only deselected audio route events; every other event returns false.
 */
package com.privator.android_sdk.call

import audioroute.AudioRouteEvent

internal object CallEndedFilter : (AudioRouteEvent) -> Boolean {

    override fun invoke(event: AudioRouteEvent): Boolean = event is AudioRouteEvent.Deselected
}
