package app.callclient

import call2.IncomingCall
import observer.ObserverApi

/**
 * Entity which receives the calls that ring for the connected user.
 * Added/ Removed through [CallClient2.addObserver] and [CallClient2.removeObserver]
 */
interface IncomingCallObserver {

    /**
     * Called when a call from another user rings here, already in RINGING state.
     */
    fun onIncomingCall(call: IncomingCall)
}

/**
 * Interface for [IncomingCallObserver] objects
 */
interface IncomingCallObserverCollection : ObserverApi<IncomingCallObserver>, IncomingCallObserver
