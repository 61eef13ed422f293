/*
 * Maps an admin user id to a formatted display name from the ongoing call's participants. It
 * returns null when no call is ongoing or no participant matches.
 */
package com.privator.android_sdk.call

import call.CallModel
import app.call.device.ParticipantUtils

internal class AdminNameResolver(private val callModel: CallModel, private val activity: PrivatorCallActivity) : (String) -> String? {
    override fun invoke(adminUserId: String): String? {
        val ongoingCall = callModel.ongoingCall
        val state = (ongoingCall ?: return null).participants
        val participant = state.findParticipant(adminUserId) ?: return null
        val contacts = activity.contacts
        val sdkInstance = PrivatorCallActivity.getSdkInstance(activity)
        // The chat client is passed when it is non-null, otherwise the session store.
        return ParticipantUtils.formatUserName(participant, contacts, sdkInstance.chatClient ?: sdkInstance.sessionStore)
    }
}
