package app.lifecycle

/**
 * Interface for standard behaviour of source classes
 */
interface Lifecycle {

    /**
     * Enum defining states Lifecycle can assume
     *
     * UNINITIALIZED, when the class is not yet initialized, all other states are only possible when the state is INITIALIZED
     * INITIALIZED, when the class is ready to start
     * STARTED, when the class is running
     * STOPPED, when the class has been stopped but without having released/disposed its resources
     * DISPOSED, when the class has been disposed and its resources has been released
     */
    enum class LifecycleState { UNINITIALIZED, INITIALIZED, STARTED, STOPPED, DISPOSED }

    /**
     * Method called to start the source and make it work/do the task
     */
    fun start()

    /**
     * Method called to pause the source
     */
    fun pause()

    /**
     * Method called to stop the source and stop the task it was doing
     */
    fun stop()

    /**
     * Method called to destroy the source and release its resources
     */
    fun dispose()
}
