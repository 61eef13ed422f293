package app.member

/**
 * Gives the participants of a channel.
 */
interface MemberProvider {
    val members: List<Member>
}
