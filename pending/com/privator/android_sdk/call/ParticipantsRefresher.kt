/*
 * Rebuilds the participant view from the activity's contacts. The contact matching the remote user
 * alias becomes the featured stream data and the rest become the other participants. The
 * contacts-updated hook, the full screen user and the participants UI are then refreshed in that
 * order.
 */
package com.privator.android_sdk.call

internal class ParticipantsRefresher(private val activity: PrivatorCallActivity) : () -> Unit {
    override fun invoke() {
        refreshParticipants()
    }

    private fun refreshParticipants() {
        val contacts = activity.contacts
        if (contacts != null) {
            // The first match wins when several contacts share the alias; with no match, the
            // featured data is left unchanged.
            val featuredUser = contacts.firstOrNull { it.getUserAlias() == PrivatorCallActivity.getRemoteUserAlias(activity) }
            if (featuredUser != null) {
                PrivatorCallActivity.setFeaturedStreamData(activity, featuredUser)
            }
        }
        // Everyone except the featured user
        val otherContacts = activity.contacts?.filter { it.getUserAlias() != PrivatorCallActivity.getRemoteUserAlias(activity) }
        if (otherContacts != null) {
            PrivatorCallActivity.setOtherParticipants(activity, otherContacts)
        }
        activity.contacts = activity.contacts
        activity.onContactsUpdated()
        val allContacts = activity.contacts
        if (allContacts != null) {
            val layoutHolder = PrivatorCallActivity.getRoomLayoutHolder(activity)
            layoutHolder?.updateFullScreenUser(allContacts)
        }
        PrivatorCallActivity.updateParticipantsUi(activity)
    }
}
