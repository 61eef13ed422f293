/*
 * Keeps a call participant only when its isActive check returns true.
 */
package com.privator.android_sdk.call

import call.participant.CallParticipant

internal object CallStateFilter : (CallParticipant) -> Boolean {
    override fun invoke(it: CallParticipant) = it.isActive()
}
