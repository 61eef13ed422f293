package audio.router

/**
 * Sent to onRouteFailed when a route other than NoneDevice is requested during a system call.
 */
class SystemCallRouteException : RouterException(
        "Unable to route the selected audio output hardware while already in a system call.")
