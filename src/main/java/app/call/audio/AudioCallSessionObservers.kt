/*
 * Merges observer registration and the AudioDeviceObserver callbacks into one interface that a
 * single proxy can implement.
 */
package app.call.audio

import audio.device.AudioDeviceObserver
import observer.ObserverApi

interface AudioCallSessionObservers : ObserverApi<AudioDeviceObserver>, AudioDeviceObserver
