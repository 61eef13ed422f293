/*
 * Enumerates the four SDK states: uninitialized, initialized, running, paused.
 */
package sdk.client

enum class SdkState {
    UNINITIALIZED,
    INITIALIZED,
    RUNNING,
    PAUSED
}
