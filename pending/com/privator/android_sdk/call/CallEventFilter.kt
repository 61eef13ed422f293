/*
 * Passes only audio route events that report a device being changed, added or removed; every other
 * event type yields false.
 */
package com.privator.android_sdk.call

import audioroute.AudioRouteEvent

internal object CallEventFilter : (AudioRouteEvent) -> Boolean {
                            override fun invoke(e: AudioRouteEvent) =
                                e is AudioRouteEvent.DeviceChanged || e is AudioRouteEvent.DeviceAdded || e is AudioRouteEvent.DeviceRemoved
                        }
