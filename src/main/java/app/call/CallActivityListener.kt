package app.call

import androidx.appcompat.app.AppCompatActivity
import call.CallInfoHolder
import java.lang.ref.WeakReference

/**
 * Interface which offers a set of methods to be notified about the module background operations information.
 */
interface CallActivityListener {

    /**
     * Called when a call activity is attached to the call.
     * @param call the given [CallInfoHolder]
     * @param activity the [WeakReference] of [AppCompatActivity] attached
     */
    fun onActivityAttached(call: CallInfoHolder, activity: WeakReference<AppCompatActivity>)

    /**
     * Called when an exception occurs during call activity launch.
     * @param call the given [CallInfoHolder]
     * @param activity the [WeakReference] of [AppCompatActivity] should be used
     * @param error the [CallException] occurred
     */
    fun onActivityError(call: CallInfoHolder, activity: WeakReference<AppCompatActivity>, error: CallException)

    /**
     * Called when a call activity attached to the call is detached.
     * @param call the given [CallInfoHolder]
     * @param activity the [WeakReference] of [AppCompatActivity] detached
     */
    fun onActivityDetached(call: CallInfoHolder, activity: WeakReference<AppCompatActivity>)
}
