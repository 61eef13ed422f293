package app.chat

import app.member.Member
import app.member.MemberProvider

/**
 * Parts of a conversation.
 */
interface Conversation {

    interface Internal {

        /**
         * The participants of a channel, kept in a list that can change.
         */
        interface Members : MemberProvider {
            val items: MutableList<Member>

            override val members: List<Member>
                get() = items
        }
    }
}
