/*
 * Extension helpers used around a call: a readable name for a USB device, a one-shot readiness
 * callback on a Subscriber, flags and a flow attached to Capturer and Publication through
 * CachedPropertyDelegate, and a check for front-camera capture.
 */
package app.call.device

import android.content.Context
import android.hardware.usb.UsbDevice
import app.camera.CameraDevice
import app.camera.CameraSessionManager
import app.support.CachedPropertyDelegate
import capture.Capturer
import com.privator.core_av.usb_camera.info
import kotlinx.coroutines.flow.MutableStateFlow
import publication.api.Publication
import subscriber.Subscriber
import subscriber.SubscriberListener
import subscriber.SubscriberState

internal fun UsbDevice?.getUsbDeviceName(context: Context): String? {
  // A null receiver returns null at once; otherwise usbDevice is the same device, typed as
  // non-null.
  val usbDevice = if (this !is UsbDevice) return null else this
  // Prefers the non-blank product name from info; otherwise falls back to deviceName unless it
  // reads "null" in any letter case, so "NULL" also gives null.
  return usbDevice.info(context)?.productName?.takeIf { it.isNotBlank() } ?: usbDevice.deviceName?.takeIf { it.lowercase() != "null" }
}

/**
 * The callback fires if the subscriber is already connected or once its stream is added. Later state
 * changes are ignored, so a connection made after registration does not notify.
 */
internal fun Subscriber.onSubscriberReady(callback: () -> Unit): Subscriber {
  val listener = object : SubscriberListener {
    private fun unsubscribeAndNotify() {
      // The listener removes itself before calling back, so later stream events do not repeat the
      // callback.
      removeObserver(this)
      callback()
    }

    // Every event other than onStreamAdded is ignored.
    override fun onStateChanged(subscriber: Subscriber, state: SubscriberState) = Unit

    override fun onVideoEnabled(subscriber: Subscriber, enabled: Boolean) = Unit

    override fun onAudioEnabled(subscriber: Subscriber, enabled: Boolean) = Unit

    override fun onQualityChanged(subscriber: Subscriber, quality: Int, previous: Int, current: Int) = Unit

    override fun onErrorReceived(subscriber: Subscriber, reason: String) = Unit

    override fun onStreamAdded(subscriber: Subscriber) = unsubscribeAndNotify()

    override fun onAudioMuted(subscriber: Subscriber, muted: Boolean) = Unit

    override fun onVideoMuted(subscriber: Subscriber, muted: Boolean) = Unit
  }
  // This check runs after addObserver has registered the listener.
  return addObserver(listener).also {
    if (state.isConnected) {
      // Already connected: detach the listener and call back right away, so a later onStreamAdded
      // cannot fire it again.
      removeObserver(listener)
      callback()
    }
  }
}

/**
 * Reads as false until a caller assigns it.
 */
internal var Capturer.hasStartedOnce: Boolean by CachedPropertyDelegate { false }

internal var Publication.isSeenBySomeone: Boolean by CachedPropertyDelegate { false }

/**
 * Starts at false; being a MutableStateFlow, collectors get the latest value, and assigning an
 * equal value emits nothing.
 */
internal val Publication.isSeenBySomeoneFlow: MutableStateFlow<Boolean> by CachedPropertyDelegate { MutableStateFlow(false) }

/**
 * True only when the video capturer is a CameraSessionManager whose current device is the front
 * camera; a null capturer, another capturer type or any other camera gives false.
 */
internal fun Capturer?.isVideoCaptureActive() = (this?.video?.capturer as? CameraSessionManager)?.currentDevice is CameraDevice.FrontCamera
