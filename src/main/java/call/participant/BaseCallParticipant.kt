/*
 * Concrete call participant with a user id, a mutable status that defaults to Joined, and an
 * upgrade flag. Equality and hashing use only id and status, so flipping the flag never changes
 * comparisons or hash-based lookups.
 */
package call.participant

class BaseCallParticipant(
    override val userId: String,
    override var status: ParticipantStatus = ParticipantStatus.ActiveStatus.Joined
) : CallParticipant {

    override var isUpgraded: Boolean = false

    /**
     * Mutates this same instance instead of copying it and returns it for chaining; with no
     * argument the flag becomes true.
     */
    fun withUpgraded(isUpgraded: Boolean = true): BaseCallParticipant {
        this.isUpgraded = isUpgraded
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BaseCallParticipant) return false

        if (userId != other.userId) return false
        if (status != other.status) return false
        return true
    }

    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + status.hashCode()
        return result
    }

    override fun toString(): String {
        return "BaseCallParticipant(userId=$userId, status=$status)"
    }

}
