package app.call2

import app.config.Stream
import sdk.client.PrivatorSDK

/**
 * True when the stream belongs to the user of the open session.
 */
val Stream.isLocalUser: Boolean
    get() = roomUser?.label != null && roomUser?.label == PrivatorSDK.getInstance().session?.userId

/**
 * True when the shown stream is the local user's own.
 */
val StreamUserState.isLocalStream: Boolean
    get() = stream.isLocalUser

/**
 * True when [userStream] is the local user's own stream.
 */
fun isLocalUser(userStream: StreamUserState): Boolean = userStream.isLocalStream
