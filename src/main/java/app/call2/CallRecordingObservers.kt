package app.call2

import app.call.CallInfoListener
import observer.ObserverApi

/**
 * The recording listeners of a call behind one proxy: a [CallInfoListener] call made on it reaches
 * every listener added.
 */
interface CallRecordingObservers : CallInfoListener, ObserverApi<CallInfoListener>
