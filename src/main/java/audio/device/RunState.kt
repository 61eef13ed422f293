/*
 * Two lifecycle states: not yet started, or running.
 */
package audio.device

internal enum class RunState {
    UNINITIALIZED, RUNNING;

}
