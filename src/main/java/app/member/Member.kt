package app.member

import app.chat.model.UserConsumptionIndex

/**
 * A participant of a channel with the last message the participant has read, if any.
 */
class Member(
    val channelId: String,
    val userId: String,
    private var consumptionIndex: UserConsumptionIndex?
) {

    fun getConsumptionIndex(): UserConsumptionIndex? = consumptionIndex

    fun setConsumptionIndex(index: UserConsumptionIndex?) {
        consumptionIndex = index
    }
}
