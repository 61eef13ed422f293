package app.call.device

import app.call.NetworkUnavailableException
import errors.ChatServiceUnauthorizedException
import errors.CredentialsExpiredException
import errors.UserDisabledException
import socket.auth.SocketAuthException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException

/**
 * Sorts a throwable, or any throwable in its cause chain, into the kinds the SDK treats apart:
 * failures it can recover from, authentication failures and a missing connection.
 */
internal object ErrorClassifier {

    /**
     * Errors of the virtual machine (out of memory, stack overflow) and linkage are never
     * recoverable; any other throwable is.
     */
    fun isRecoverable(throwable: Throwable): Boolean =
        causes(throwable).none { it is VirtualMachineError || it is LinkageError }

    fun isAuthFailure(throwable: Throwable): Boolean = causes(throwable).any {
        it is SocketAuthException || it is ChatServiceUnauthorizedException ||
            it is CredentialsExpiredException || it is UserDisabledException
    }

    fun isNoConnection(throwable: Throwable): Boolean = causes(throwable).any {
        it === NetworkUnavailableException || it is UnknownHostException || it is ConnectException ||
            it is NoRouteToHostException || it is InterruptedIOException
    }

    /** The throwable and its causes, stopping where a cause repeats. */
    private fun causes(throwable: Throwable): Sequence<Throwable> {
        val seen = HashSet<Throwable>()
        return generateSequence(throwable) { it.cause }.takeWhile { seen.add(it) }
    }
}
