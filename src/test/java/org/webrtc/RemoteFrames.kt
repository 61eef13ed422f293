package org.webrtc

/**
 * One [width]x[height] frame on each video track of [stream], as the remote peer's media would
 * bring it (the stand-in's peer connections carry no media).
 */
internal fun deliverRemoteFrame(stream: MediaStream, width: Int = 640, height: Int = 480) =
    stream.videoTracks.forEach { it.deliver(VideoFrame(JavaI420Buffer.allocate(width, height), 0, System.nanoTime())) }
