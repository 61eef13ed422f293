/*
 * Pairs a response with a private start time; data-class equality compares both.
 */
package app.networking.transfer

data class Result<R>(private val startTime: Long, val response: R)
