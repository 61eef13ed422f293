/*
 * Merges observer registration and observer callbacks so one proxy can serve both.
 */
package call.participant

import observer.ObserverApi

interface CallParticipantObserverCollection : ObserverApi<CallParticipantObserver>, CallParticipantObserver
