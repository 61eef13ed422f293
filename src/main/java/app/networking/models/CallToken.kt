package app.networking.models

import kotlinx.serialization.Serializable

/**
 * The per-call socket's `tokenReceived` payload: the room token and the alias of this session in
 * the call.
 */
@Serializable
data class CallToken(val token: String, val sessionAlias: String? = null)
