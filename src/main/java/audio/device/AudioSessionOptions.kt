package audio.device

import app.audio.routing.AudioRoutingStrategy
import app.audio.routing.LastConnectedDeviceRoutingStrategy
import audio.device.AudioOutputOptions.AudioOutputOptionsBuilder
import call.audio.AudioDevice

/**
 * What an audio session offers: the outputs to look for and the strategy that picks the output
 * when devices come and go.
 */
internal class AudioSessionOptions private constructor(
    val outputOptions: AudioOutputOptions,
    val routingStrategy: AudioRoutingStrategy
) {
    /**
     * Without a block no output is enabled; without a strategy the session routes by
     * [LastConnectedDeviceRoutingStrategy] starting from no output.
     */
    class Builder {
        private var options: ((AudioOutputOptionsBuilder) -> Unit)? = null
        private var routingStrategy: AudioRoutingStrategy? = null

        fun setOptions(value: (AudioOutputOptionsBuilder) -> Unit) {
            options = value
        }

        fun setRoutingStrategy(value: AudioRoutingStrategy) {
            routingStrategy = value
        }

        fun build() = AudioSessionOptions(
            AudioOutputOptionsBuilder().also { builder -> options?.invoke(builder) }.build(),
            routingStrategy ?: LastConnectedDeviceRoutingStrategy(AudioDevice.NoneDevice())
        )
    }
}

/**
 * Builds the options of an audio call session with [block].
 */
internal fun audioCallSessionOptions(block: (AudioSessionOptions.Builder) -> Unit): AudioSessionOptions =
    AudioSessionOptions.Builder().also(block).build()
