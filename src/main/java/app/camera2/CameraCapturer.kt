/*
 * Wraps a WebRTC camera capturer for the frame-provider layer. It sorts usable cameras into front
 * and back lists, picks a starting device, and opens a capturer through the Camera2 enumerator
 * when the platform supports it, else through Camera1. It also switches cameras and reformats
 * capture on request. Camera events reach eventsHandler, which turns them into a failure, a stop,
 * a replayed switch or a controller device update. A switch requested before any capturer exists
 * is parked in pendingDevice and pendingCallback until the camera starts opening.
 */
package app.camera2

import android.content.Context
import z8.AsyncExecutor
import app.camera.CameraDevice
import app.camera.CameraSessionManager
import app.camera.StateListener
import app.capture.frame.FrameProvider
import app.capture.frame.FrameQuality
import app.capture.frame.fail
import app.capture.frame.stop as stopProvider
import app.video.controller.RendererController
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.VideoCapturer
import ui.shared.AbstractCapturer

class CameraCapturer internal constructor(
    context: Context,
    capturer: CameraVideoCapturer? = null
) : AbstractCapturer<CameraVideoCapturer>(context, capturer),
    CameraSessionManager {

    /* ----------------------------- Controller ----------------------------- */
    internal val controller: CapturerController<CameraVideoCapturer> by lazy {
        // The controller kind is fixed on first access: the Camera1 holder when Camera2 is
        // unsupported on this device, the Camera2 holder otherwise.
        CapturerController.create<CameraVideoCapturer>(
            isLegacy = !Camera2Enumerator.isSupported(context.applicationContext)
        )
    }

    /* ----------------------------- Camera events ----------------------------- */

    var eventsHandler: CameraVideoCapturer.CameraEventsHandler? = object :
        CameraVideoCapturer.CameraEventsHandler {

        override fun onCameraError(errorDescription: String?) {
            // A null description still reports a failure, using a generic message.
            this@CameraCapturer.fail(
                exception = FrameProvider.FrameProviderException(
                    message = errorDescription ?: "Camera failure."
                )
            )
        }

        override fun onCameraDisconnected() {
            // A disconnect stops the provider through the frame-provider stop extension imported
            // as stopProvider.
            this@CameraCapturer.stopProvider()
        }

        override fun onCameraFreezed(errorDescription: String?) {
            // No-op
        }

        override fun onCameraOpening(cameraName: String?) {
            // Replays a switch that switchTo parked while no capturer existed, then clears both
            // pending fields so the request is only acted on here once.
            pendingDevice?.let {
                switchTo(it, pendingCallback)
                pendingDevice = null
                pendingCallback = null
            }
        }

        override fun onFirstFrameAvailable() {
            // Once frames arrive, the controller is given the name of the device now delivering
            // them.
            controller.selectDevice(currentDevice.deviceName)
        }

        override fun onCameraClosed() {
            // No-op
        }
    }

    /* ----------------------------- Devices ----------------------------- */

    private val frontFacingDevices: MutableList<CameraDevice.FrontCamera> = mutableListOf()
    private val backFacingDevices: MutableList<CameraDevice.BackCamera> = mutableListOf()

    /**
     * Rebuilt from the enumerator only while the state is DISPOSED; in any other state the cached
     * list is returned unchanged.
     */
    override val devices: MutableList<CameraDevice.FrontCamera>
        get() {
            if (state == FrameProvider.State.DISPOSED) {
                frontFacingDevices.clear()
                // Camera2 is preferred whenever supported; Camera1 is created without texture
                // capture.
                val enumerator = if (Camera2Enumerator.isSupported(context.applicationContext)) {
                    Camera2Enumerator(context.applicationContext)
                } else {
                    Camera1Enumerator(/* captureToTexture = */ false)
                }

                // The names come back already filtered to cameras that pass the usability check.
                val deviceList = PeerConnectionWrapper.listDeviceNames(enumerator, context = context)

                for (deviceName in deviceList) {

                    // A device whose formats cannot be read is left out, instead of failing the
                    // whole listing.
                    runCatching {
                        enumerator.getSupportedFormats(deviceName)
                            .map(PeerConnectionWrapper::toFrameQuality)
                    }.getOrNull()?.let { specList ->
                        if (enumerator.isFrontFacing(deviceName)) {
                            frontFacingDevices.add(
                                CameraDevice.FrontCamera(
                                    deviceName = deviceName,
                                    supportedFormats = specList
                                )
                            )
                        }
                    }
                }
            }
            return frontFacingDevices
        }

    /**
     * Same DISPOSED-only refresh as devices, but it keeps back-facing cameras.
     */
    val backDevices: MutableList<CameraDevice.BackCamera> get() {
        if (state == FrameProvider.State.DISPOSED) {
            backFacingDevices.clear()
            val enumerator = if (Camera2Enumerator.isSupported(context.applicationContext)) {
                Camera2Enumerator(context.applicationContext)
            } else {
                Camera1Enumerator(/* captureToTexture = */ false)
            }

            val deviceList = PeerConnectionWrapper.listDeviceNames(enumerator, context = context)

            for (deviceName in deviceList) {

                runCatching {
                    enumerator.getSupportedFormats(deviceName)
                        .map(PeerConnectionWrapper::toFrameQuality)
                }.getOrNull()?.let { specList ->
                    if (enumerator.isBackFacing(deviceName)) {
                        backFacingDevices.add(
                            CameraDevice.BackCamera(
                                deviceName = deviceName,
                                supportedFormats = specList
                            )
                        )
                    }
                }
            }
        }
        return backFacingDevices
    }

    /**
     * Starts as the first front camera, else the first back camera, else a placeholder front
     * camera named "0" with no formats. The initializer writes the backing field directly, so the
     * controller is not told about it. Later assignments go through the setter, which tells the
     * controller before storing the value.
     */
    override var currentDevice: CameraDevice = devices.firstOrNull() ?: backDevices.firstOrNull()
        ?: CameraDevice.FrontCamera(deviceName = "0", supportedFormats = emptyList())
        set(value) {
            controller.selectDevice(deviceName = value.deviceName)
            field = value
        }

    /**
     * Switch request held until onCameraOpening; this field and pendingCallback are set and
     * cleared together.
     */
    private var pendingDevice: CameraDevice? = null
    private var pendingCallback: StateListener? = null

    /* ----------------------------- Switching ----------------------------- */

    class CameraSwitchCallback(
        private val fallback: StateListener?,
        private val targetDevice: CameraDevice,
        private val cameraCapturer: CameraCapturer,
        private val frameQuality: FrameQuality
    ) : CameraVideoCapturer.CameraSwitchHandler {

        /**
         * Committing through the currentDevice setter passes the new name to the controller before
         * the listener hears of success.
         */
        override fun onCameraSwitchDone(isFrontCamera: Boolean) {
            cameraCapturer.currentDevice = targetDevice
            fallback?.onDeviceChanged(targetDevice, success = true)

            // frameQuality is the quality when the switch began. If quality changed while the
            // switch was in flight, the capturer is moved to the current quality.
            if (frameQuality != cameraCapturer.quality) {
                cameraCapturer.capturer?.changeCaptureFormat(
                    cameraCapturer.quality.width,
                    cameraCapturer.quality.height,
                    cameraCapturer.quality.fps
                )
            }
        }

        /**
         * currentDevice stays as it was; only the listener hears of the failure.
         */
        override fun onCameraSwitchError(errorDescription: String?) {
            fallback?.onDeviceChanged(targetDevice, success = false)
        }
    }

    fun switchTo(
        device: CameraDevice,
        stateListener: StateListener?
    ): CameraSessionManager = apply {
        // Asking for the device already in use does nothing, and the listener is not called.
        if (currentDevice == device) return this

        // Copied to a local so the null check covers the rest of the method.
        val capturer = this.capturer

        // No capturer yet: remember the request until the camera opens
        if (capturer == null) {
            pendingDevice = device
            pendingCallback = stateListener
            return this
        }

        // The quality at request time goes to the callback, which compares it when the switch
        // completes.
        val fq = quality
        capturer.switchCamera(
            /* handler =  */CameraSwitchCallback(stateListener, device, this, fq),
            /* cameraName =  */device.deviceName
        )
    }

    override fun withListener(stateListener: StateListener?): CameraSessionManager = apply {
        // Toggles facing: from a front camera it targets the first back camera, otherwise the
        // first front camera. If the other side has no camera, nothing happens and the listener is
        // never called.
        val target = if (currentDevice is CameraDevice.FrontCamera) backDevices.firstOrNull()
        else devices.firstOrNull()
        target?.let { switchTo(it, stateListener) }
    }

    /* ----------------------------- Format ----------------------------- */

    override fun applyFormat(frameQuality: FrameQuality): FrameQuality {
        // Picks a supported size in three steps. An exact width and height match wins first. Next
        // comes the first format that is not larger in both dimensions and has the same aspect
        // ratio. The last resort is 640x480 at 30, which is also used when the device lists no
        // formats.
        val supportedFormats = currentDevice.supportedFormats
        val exactMatch = supportedFormats.find { it.width == frameQuality.width && it.height == frameQuality.height }
        // Example: a request for 1280x720@60 on a device offering 1920x1080@30 and 960x540@30.
        // There is no exact match, and 1920x1080 is larger in both dimensions, so 960x540 passes
        // with the same 16:9 ratio.
        val chosen = exactMatch ?: supportedFormats.find { fmt ->
            val sameOrLooser = !(fmt.width > frameQuality.width && fmt.height > frameQuality.height)
            sameOrLooser && (fmt.width.toFloat() / fmt.height.toFloat()) == (frameQuality.width.toFloat() / frameQuality.height.toFloat())
        } ?: FrameQuality(640, 480, 30)
        // The requested fps is capped at the chosen format's fps and floored at 0. In the example
        // above, 60 is clamped to 30.
        val clampedFps = frameQuality.fps.coerceIn(0, chosen.fps)
        return FrameQuality(chosen.width, chosen.height, clampedFps)
    }

    /* ----------------------------- Lifecycle ----------------------------- */

    override fun initialize(rendererController: RendererController) {
        super.initialize(rendererController)
        // The controller receives whatever capturer the base initialization leaves in place.
        controller.setCapturer(this.capturer)
    }

    override fun stop() {
        super.stop()
        // The controller is released after the base stop. For the Camera1 holder, this drops its
        // cached session and camera.
        controller.release()
    }

    override fun release() {
        eventsHandler = null
        pendingCallback = null
        // If the state is DISPOSED, these getters re-enumerate before clearing, but the lists
        // still end up empty.
        devices.clear()
        backDevices.clear()
        pendingDevice = null
        super.release()
    }

    /* ----------------------------- Capturer factory ----------------------------- */

    override fun createVideoCapturer(context: Context): VideoCapturer? {
        // Enumeration and capturer creation run through AsyncExecutor.callOnCoreThread, and its
        // result becomes the return value.
        return AsyncExecutor.callOnCoreThread<CameraVideoCapturer?> {
            val enumerator = if (Camera2Enumerator.isSupported(context.applicationContext)) {
                Camera2Enumerator(context.applicationContext)
            } else {
                Camera1Enumerator(/* captureToTexture = */ false)
            }

            openCapturer(enumerator)
        }
    }

    /**
     * Adds usable cameras to the device lists, then picks the one to open. If both lists are
     * empty, nothing is opened. From a front current device it picks the first front camera, else
     * the last back one. Otherwise it picks the first back camera, else the last front one.
     */
    private fun openCapturer(enumerator: CameraEnumerator): CameraVideoCapturer? {
        val deviceList = PeerConnectionWrapper.listDeviceNames(enumerator, context = context)

        for (deviceName in deviceList) {
            runCatching {
                enumerator.getSupportedFormats(deviceName)
                    .map(PeerConnectionWrapper::toFrameQuality)
            }.getOrNull()?.let {
                // The two facing checks are independent, so one name can be added to both lists.
                if (enumerator.isFrontFacing(deviceName)) {
                    devices.add(
                        CameraDevice.FrontCamera(
                            deviceName = deviceName,
                            supportedFormats = it
                        )
                    )
                }

                if (enumerator.isBackFacing(deviceName)) {
                    backDevices.add(
                        CameraDevice.BackCamera(
                            deviceName = deviceName,
                            supportedFormats = it
                        )
                    )
                }
            }
        }

        val current = currentDevice
        val targetDevice = when {
            devices.isEmpty() && backDevices.isEmpty() -> null
            current is CameraDevice.FrontCamera -> devices.firstOrNull() ?: backDevices.lastOrNull()
            else -> backDevices.firstOrNull() ?: devices.lastOrNull()
        }
        // currentDevice is set only after createCapturer returns, and through its setter, so the
        // controller learns the name. With no target, null is returned and currentDevice keeps its
        // value.
        return targetDevice?.let {
            val result = enumerator.createCapturer(
                it.deviceName,
                eventsHandler
            )
            currentDevice = it
            result
        }
    }

}
