/*
 * Holds a call's caller and optional callees, narrows the inherited lookups to
 * BaseCallParticipant, and keeps a list of participants added through addParticipant. Observers
 * live in a lazily built dynamic proxy implementing CallParticipantObserverCollection, whose
 * invocation handler is the observer collection bound to the default dispatcher. This means add,
 * remove and every observer callback on that proxy go through the handler. Equality and hashing
 * consider only caller and callees, not the added list or observers.
 */
package call.participant

import app.support.ExecutorProvider
import observer.ObserverCollection as ObserverInvocationHandler
import java.lang.reflect.Proxy

class BaseCallParticipants(
    override val caller: BaseCallParticipant,
    override val callees: List<BaseCallParticipant>?
) : CallParticipants2 {

    /**
     * Holds the same objects found in caller or callees, not copies; adding a user twice appends
     * it twice.
     */
    private val addedParticipants: MutableList<BaseCallParticipant> = mutableListOf()

    // Observers are reached through a dynamic proxy implementing the collection interface
    private val observers: Lazy<CallParticipantObserverCollection> = lazy {
        // Built on first access through getObservers; every interface call made on the returned
        // proxy is routed to the invocation handler.
        Proxy.newProxyInstance(
            CallParticipantObserverCollection::class.java.classLoader,
            arrayOf<Class<*>>(CallParticipantObserverCollection::class.java),
            ObserverInvocationHandler<CallParticipantObserver>(ExecutorProvider.defaultDispatcher)
        ) as CallParticipantObserverCollection
    }

    override fun addObserver(onCallParticipantObserver: CallParticipantObserver): BaseCallParticipants = apply {
        getObservers().add(onCallParticipantObserver)
    }

    override fun removeObserver(onCallParticipantObserver: CallParticipantObserver): BaseCallParticipants = apply {
        getObservers().remove(onCallParticipantObserver)
    }

    /**
     * The backing caller and callees are typed BaseCallParticipant, so any non-null match casts
     * successfully, and a miss stays null.
     */
    override fun findParticipant(userAlias: String): BaseCallParticipant? = super.findParticipant(userAlias) as? BaseCallParticipant

    override fun findCallee(userAlias: String): BaseCallParticipant? = super.findCallee(userAlias) as? BaseCallParticipant

    override fun findCaller(userAlias: String): BaseCallParticipant? = super.findCaller(userAlias) as? BaseCallParticipant

    fun getObservers() = observers.value

    /**
     * Returns the live mutable list, so outside changes affect this object directly.
     */
    fun getAddedParticipants() = addedParticipants

    /**
     * The caller is checked before callees; when no one has this id, nothing is added and null is
     * returned.
     */
    fun addParticipant(userAlias: String): BaseCallParticipant? {
        val participant = findParticipant(userAlias)
        val upgraded = participant?.withUpgraded()
        if (upgraded != null) {
            getAddedParticipants().add(upgraded)
        }
        return upgraded
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BaseCallParticipants) return false

        if (caller != other.caller) return false
        if (callees != other.callees) return false

        return true
    }

    override fun hashCode(): Int {
        var result = caller.hashCode()
        result = 31 * result + (callees?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "BaseCallParticipants(caller=$caller, callees=$callees)"
    }

}
