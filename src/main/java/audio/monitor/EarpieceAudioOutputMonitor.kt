/*
 * Exposes the built-in earpiece to observers as an attachable output, hiding it while a wired
 * headset is plugged in. start decides once whether an earpiece exists (never on glass devices)
 * and announces it. Headset plug and unplug callbacks then report it detached and attached again,
 * and observers added while running receive the current state when they register.
 */
package audio.monitor

import android.content.Context
import app.audio.isEarpieceOutputAvailable
import app.audio.monitor.DeviceMonitorListener
import app.audio.monitor.MonitorState
import app.headset.AudioOutputMonitor
import audio.device.AppGraph
import call.audio.AudioDevice
import device.isGlass
import logging.log

internal class EarpieceAudioOutputMonitor(private val applicationContext: Context) :
    AudioOutputMonitor<AudioDevice.EarpieceDevice>(applicationContext) {

    private val earpiece = AudioDevice.EarpieceDevice()

    private var earpieceAvailable: Boolean = false

    private var headsetPlugged: Boolean = false

    override fun addObserver(observer: DeviceMonitorListener<AudioDevice.EarpieceDevice>) {
        super.addObserver(observer)
        // Observers added before start get no attach here, because start announces the earpiece to
        // every registered observer itself.
        if (this.state != MonitorState.RUNNING) return
        if (earpieceAvailable && !headsetPlugged) {
            observer.onDeviceAttached(earpiece)
        }
    }

    override fun onPlugged() {
        headsetPlugged = true
        // The flag is recorded before this check, so a later addObserver also withholds the
        // earpiece.
        if (!earpieceAvailable) return
        AppGraph.instance.logger?.log(2, message = "EarpieceAudioOutputMonitor.onWiredHeadsetPlugged | earpiece detached...")
        observers.forEachObserver {
            AppGraph.instance.logger?.log(2, message = "EarpieceAudioOutputMonitor.onWiredHeadsetPlugged | notifying earpiece detached for observer $it...")
            it.onDeviceDetached(earpiece)
        }
    }

    override fun start() {
        earpieceAvailable = applicationContext.isEarpieceOutputAvailable() && !isGlass
        // Start assumes no headset is plugged; only a later onPlugged hides the earpiece again.
        headsetPlugged = false
        if (earpieceAvailable) {
            observers.forEachObserver { it.onDeviceAttached(earpiece) }
        }
        super.start()
    }

    override fun onUnplugged() {
        headsetPlugged = false
        if (!earpieceAvailable) return
        AppGraph.instance.logger?.log(2, message = "EarpieceAudioOutputMonitor.onWiredHeadsetUnplugged | earpiece attached...")
        observers.forEachObserver {
            AppGraph.instance.logger?.log(2, message = "EarpieceAudioOutputMonitor.onWiredHeadsetUnplugged | notifying earpiece attached for observer $it...")
            it.onDeviceAttached(earpiece)
        }
    }

}
