package sdp

import org.webrtc.SessionDescription

/**
 * Utility to reorder codecs in an SDP offer/answer before it is applied.
 *
 * The payload types of the preferred codec are moved to the front of the
 * codec list of the matching `m` section.
 */
internal object SdpCodecFilter {

    /**
     * Describes a codec type and the preferred codec of this type.
     *
     * The default codec for audio is `opus`.
     */
    sealed class CodecOption(val mediaType: String, val codecName: String) {

        /**
         * A null codecName falls back to opus.
         */
        class AudioCodecOption(codecName: String? = null) : CodecOption("audio", codecName ?: "opus")
    }

    /**
     * Reorders the codecs of a `m` section so that Payload Types matching the
     * preferred [codecName] come first. The section is left untouched if the
     * preferred codec is not offered.
     **/
    private fun keepCodecPayloads(
        sessionDescription: SessionDescription,
        mediaType: String,
        codecName: String
    ): SessionDescription {
        try {
            val sdp = sessionDescription.description

            // A trailing empty element after the final CRLF is dropped. The CRLF is restored as a
            // postfix when the lines are rejoined.
            val lines = sdp.split("\r\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // Only the first line containing "m=<type>" is rewritten, and the match is a substring
            // test.
            val mediaDescriptionIndex = lines.indexOfFirst { "m=$mediaType" in it }
            if (mediaDescriptionIndex == -1) return sessionDescription

            /**
             * ^a=rtpmap:payload_type_number encoding_name/clock_rate(/channel_count)?[\r]?$
             *
             * Here we capture the payload_type_number within group number 1, which contains the value
             */
            val pattern = "^a=rtpmap:(\\d+) $codecName(/\\d+)+[\r]?$".toRegex()

            val ptFilter = lines
                .map { pattern.matchEntire(it) }
                .mapNotNull { it?.groupValues?.get(1) }
                .takeIf { it.isNotEmpty() }
                ?: run {
                    // The preferred codec is not available
                    return sessionDescription
                }

            val mline = lines[mediaDescriptionIndex]

            val mElements = mline.split(" ".toRegex()).dropLastWhile { it.isEmpty() }

            // An m-line needs more than the media, port and protocol fields. If no payload list
            // exists, the SDP is returned unchanged.
            val newMLine = mElements.toList().takeIf { it.size > 3 }
                ?.let { list ->
                    val head = list.subList(0, 3)
                    // Preferred payloads are removed from the tail before being prepended, so none
                    // is listed twice. For example, "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 0" with
                    // opus on 111 becomes "... 111 103 0".
                    val tail = ArrayList(list.subList(3, list.size)).apply { removeAll(ptFilter) }
                    ArrayList<String>(head + ptFilter + tail).joinToString(" ")
                } ?: return sessionDescription

            lines[mediaDescriptionIndex] = newMLine

            val modifiedSdp = lines.toList().joinToString(separator = "\r\n", postfix = "\r\n")

            return SessionDescription(sessionDescription.type, modifiedSdp)
        } catch (e: Throwable) {
            return sessionDescription
        }
    }

    /**
     * Puts the preferred codecs first in the SDP, if available.
     */
    fun filterCodecs(
        sessionDescription: SessionDescription,
        codecOption: CodecOption,
        secondCodecOption: CodecOption?
    ): SessionDescription {
        val sessDescr = keepCodecPayloads(sessionDescription, codecOption.mediaType, codecOption.codecName)
        // The second option works on the output of the first. If both target the same m section,
        // the second's payloads end up first.
        return secondCodecOption?.let { keepCodecPayloads(sessDescr, it.mediaType, it.codecName) } ?: sessDescr
    }
}
