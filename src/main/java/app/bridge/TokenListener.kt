package app.bridge

/**
 * A notification style handed to the app's notification listeners for a [T]; the listener may
 * style the notification before it is shown.
 */
interface TokenListener<T>
