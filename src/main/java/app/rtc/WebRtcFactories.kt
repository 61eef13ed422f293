package app.rtc

import com.calmevo.collaboration_suite_utils.ContextRetainer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.Loggable
import org.webrtc.Logging
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule
import logging.PriorityLogger

/**
 * Singleton of WebRtcFactories used by different WebRTC classes with the same configuration
 *
 * @property logger The logger to bind to WebRTC log callback to
 */
abstract class WebRtcFactories private constructor(logger: PriorityLogger? = null) {

    // external logger (collaboration suite logger)
    var logger: PriorityLogger? = logger

    // webrtc factories lazily loaded --->
    private val eglBaseLazy = lazy(EglBaseProvider)
    val eglBase: EglBase by eglBaseLazy

    private val audioModuleLazy = lazy(AudioDeviceModuleProvider)
    val audioDeviceModule: AudioDeviceModule by audioModuleLazy

    /**
     * The level and tracer setting are captured when initOptions is first read, directly or
     * through peerConnectionFactory. A logger set after that still receives messages, but at the
     * old severity.
     */
    private val initOptionsLazy = lazy(InitOptionsProvider(this))
    val initOptions: PeerConnectionFactory.InitializationOptions by initOptionsLazy

    private val factoryLazy = lazy(PeerFactoryProvider(this))
    val peerConnectionFactory: PeerConnectionFactory by factoryLazy

    // webrtc factories lazily loaded <---

    private object EglBaseProvider : () -> EglBase {
        override fun invoke() = EglBase.create()
    }

    private object AudioDeviceModuleProvider : () -> AudioDeviceModule {
        override fun invoke() = JavaAudioDeviceModule.builder(ContextRetainer.context).createAudioDeviceModule()
    }

    private class InitOptionsProvider(val owner: WebRtcFactories) : () -> PeerConnectionFactory.InitializationOptions {
        override fun invoke() = PeerConnectionFactory.InitializationOptions
            .builder(ContextRetainer.context)
            .setFieldTrials("WebRTC-IntelVP8/Enabled/")
            .apply {
                // route native webrtc logging to the logger callback only if a logger is set
                val withLogger = owner.logger != null
                // Level 0 maps to verbose and 2 to 4 map to info, warning and error. Level 1 or
                // any other value maps to LS_NONE.
                if (withLogger) {
                    // create a native logging callback to be in contact with the Collaboration Suite logger
                    val logger = createInjectableLogger(owner)
                    // map the logger priority level to the native webrtc severity
                    val severity = when (owner.logger?.level) {
                        null -> null
                        0 -> Logging.Severity.LS_VERBOSE
                        2 -> Logging.Severity.LS_INFO
                        3 -> Logging.Severity.LS_WARNING
                        4 -> Logging.Severity.LS_ERROR
                        else -> Logging.Severity.LS_NONE
                    }
                    setInjectableLogger(logger, severity)   //bind to webrtc callback
                }
                // The internal tracer runs only for a level of 1 or below. With no logger, the
                // Int.MAX_VALUE fallback keeps it off.
                setEnableInternalTracer((owner.logger?.level ?: Int.MAX_VALUE) <= 1)   //enable webrtc internal tracer
            }
            .createInitializationOptions()
    }

    private class PeerFactoryProvider(val owner: WebRtcFactories) : () -> PeerConnectionFactory {
        override fun invoke(): PeerConnectionFactory {
            // initialize must run before the factory is built, and reading initOptions here fixes
            // the logging setup.
            PeerConnectionFactory.initialize(owner.initOptions)
            // Encoder and decoder share the one EglBase context. The two flags enable the Intel
            // VP8 encoder and H.264 high profile.
            DefaultVideoEncoderFactory(owner.eglBase.eglBaseContext, true, true).apply encoder@{
                DefaultVideoDecoderFactory(owner.eglBase.eglBaseContext).apply decoder@{
                    // This return exits invoke directly, so neither apply block's own result is
                    // used.
                    return PeerConnectionFactory.builder()
                        .setVideoEncoderFactory(this@encoder)
                        .setVideoDecoderFactory(this@decoder)
                        .setAudioDeviceModule(owner.audioDeviceModule)
                        .createPeerConnectionFactory()
                        .apply { owner.audioDeviceModule.release() }
                }
            }
        }
    }

    /**
     * With the constructor private, this companion is the only instance, and every factory below
     * is shared through it.
     */
    companion object : WebRtcFactories() {

        // setup the injectable logger (received from the native webrtc) logging callback
        private fun createInjectableLogger(owner: WebRtcFactories) =
            Loggable { message, severity, tag ->
                when (severity) {
                    // Messages with LS_NONE or any unmatched severity are dropped. The logger is
                    // read for each message, so replacing or clearing it takes effect at once.
                    Logging.Severity.LS_INFO -> owner.logger?.info(64, tag, message)
                    Logging.Severity.LS_VERBOSE -> owner.logger?.verbose(64, tag, message)
                    Logging.Severity.LS_WARNING -> owner.logger?.warn(64, tag, message)
                    Logging.Severity.LS_ERROR -> owner.logger?.error(64, tag, message)
                    else -> {}
                }
            }
    }
}
