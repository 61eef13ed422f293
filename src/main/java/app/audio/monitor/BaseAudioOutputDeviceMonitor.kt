/*
 * Receives device attach and detach events as a listener and, only while running, forwards each
 * one to every registered observer, logging each step. The state field is the only gate: start and
 * stop just flip it, so events that arrive before start or after stop are dropped. Observers live
 * in the injected collection, which both registration methods and the forwarding loops share.
 */
package app.audio.monitor

import audio.device.AppGraph
import call.audio.AudioDevice
import logging.log
import observer.ObserverApi

abstract class BaseAudioOutputDeviceMonitor<T : AudioDevice>(observerCollection: ObserverApi<DeviceMonitorListener<T>>) :
	DeviceMonitor<T>,
	DeviceMonitorListener<T> {
	val observers: ObserverApi<DeviceMonitorListener<T>> = observerCollection
	/**
	 * Open so subclasses may override it; starting at STOPPED means nothing is forwarded until
	 * start is called.
	 */
	open var state: MonitorState = MonitorState.STOPPED

	override fun addObserver(observer: DeviceMonitorListener<T>) {
		observers.add(observer)
		AppGraph.instance.logger?.log(
			2,
			message = "BaseAudioOutputDeviceMonitor.onBluetoothHardwareTurnedOn | adding monitor observer $observer...",
		)
	}

	override fun onDeviceDetached(device: T) {
		// Events that arrive while stopped are discarded, not queued, so observers never learn of
		// devices that changed before start.
		if (state == MonitorState.STOPPED) {
			return
		}
		AppGraph.instance.logger?.log(
			2,
			message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceDetached | on audio output device detached ${device.alias}...",
		)
		// Each observer gets the same device instance, in whatever order the observer collection
		// iterates.
		observers.forEachObserver {
			AppGraph.instance.logger?.log(
				2,
				message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceDetached | on audio output device detached ${device.alias} " +
					"notifying observer $it...",
			)
			it.onDeviceDetached(device)
		}
	}

	override fun onDeviceAttached(device: T) {
		if (state == MonitorState.STOPPED) {
			return
		}
		AppGraph.instance.logger?.log(
			2,
			message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceAttached | on audio output device attached ${device.alias}...",
		)
		observers.forEachObserver {
			AppGraph.instance.logger?.log(
				2,
				message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceAttached | on audio output device attached ${device.alias} " +
					"notifying observer $it...",
			)
			it.onDeviceAttached(device)
		}
	}

	override fun removeObserver(observer: DeviceMonitorListener<T>) {
		observers.remove(observer)
		AppGraph.instance.logger?.log(
			2,
			message = "BaseAudioOutputDeviceMonitor.removeObserver | removing monitor observer $observer...",
		)
	}

	/**
	 * Only sets state; it does not subscribe to any event source, so events must still be
	 * delivered to the two callbacks above.
	 */
	override fun start() {
		state = MonitorState.RUNNING
	}

	override fun stop() {
		state = MonitorState.STOPPED
	}
}
