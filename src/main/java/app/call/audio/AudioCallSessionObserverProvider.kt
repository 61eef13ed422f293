/*
 * Exposes one shared AudioCallSessionObservers object built as a dynamic proxy. Calls to any of
 * its interface methods go to an ObserverCollection of AudioDeviceObserver that runs on the
 * default dispatcher.
 */
package app.call.audio

import audio.device.AudioDeviceObserver
import app.support.ExecutorProvider
import java.lang.reflect.Proxy
import observer.ObserverCollection

internal object AudioCallSessionObserverProvider {
    val observers: AudioCallSessionObservers = Proxy.newProxyInstance(
        AudioCallSessionObservers::class.java.classLoader,
        arrayOf(AudioCallSessionObservers::class.java),
        ObserverCollection<AudioDeviceObserver>(ExecutorProvider.defaultDispatcher)
    ) as AudioCallSessionObservers
}
