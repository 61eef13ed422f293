package app.chat

interface ConversationMembers : app.messaging.MessageHolder {

    val members: List<app.messaging.Message>

    /**
     * Each call returns a new mutable copy, so editing it leaves members unchanged.
     */
    override fun getMessages() = members.toMutableList()
}
