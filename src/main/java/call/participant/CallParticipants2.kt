/*
 * Default lookups over a caller and a nullable callee list. When callees is null, every
 * list-returning lookup yields null even though the caller exists.
 */
package call.participant

interface CallParticipants2 {
    val caller: CallParticipant
    val callees: List<CallParticipant>?

    fun getAllParticipants(): List<CallParticipant>? = callees?.plus(caller)?.toMutableList()

    fun findCallee(userAlias: String): CallParticipant? = callees?.firstOrNull { it.userId == userAlias }
    fun findCaller(userAlias: String): CallParticipant? = caller.takeIf { it.userId == userAlias }

    /**
     * If the caller and a callee share an id, the caller wins because findCaller runs first.
     */
    fun findParticipant(userAlias: String): CallParticipant? = findCaller(userAlias) ?: findCallee(userAlias)
    fun findParticipants(userAlias: String): List<CallParticipant>? = findParticipantsMatching(userAlias) { true }
    /**
     * Example with caller A and callees B, C. For alias A, the filtered callees B, C come back.
     * For alias B, the list B, C, A drops B and gives C, A, with the caller appended last.
     */
    fun findParticipantsMatching(userAlias: String, filter: (CallParticipant) -> Boolean): List<CallParticipant>? {
        return when (findCaller(userAlias)) {
            null -> callees?.plus(caller)?.filter { it.userId != userAlias && filter(it) }?.toList()
            else -> callees?.filter(filter)
        }
    }

    fun addObserver(onCallParticipantObserver: CallParticipantObserver): CallParticipants2
    fun removeObserver(onCallParticipantObserver: CallParticipantObserver): CallParticipants2
}
