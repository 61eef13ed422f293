/*
 * Attaches a SavedStateRegistry to an owner's lifecycle and passes bundles in and out of it.
 * attach must run while the lifecycle is still INITIALIZED. performRestore attaches on its first
 * call and restores only before the owner reaches STARTED. saveState writes the registry's
 * contents into the given bundle.
 */
package savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

internal class SavedStateRestarter private constructor(private val owner: SavedStateOwner) {
    private var restored = false
    val registry = SavedStateRegistry()

    fun attach() {
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState != Lifecycle.State.INITIALIZED) throw IllegalStateException("Restarter must be created only during owner's initialization stage")
        lifecycle.addObserver(Recreator(owner))
        registry.performAttach(lifecycle)
        restored = true
    }

    fun performRestore(bundle: Bundle?) {
        // restored is set only by attach, so later calls skip adding another Recreator observer
        // and attaching the registry again.
        if (!restored) attach()
        val lifecycle = owner.lifecycle
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) registry.performRestore(bundle) else throw IllegalStateException("performRestore cannot be called when owner is ${lifecycle.currentState}")
    }

    fun saveState(outBundle: Bundle) {
        registry.performSave(outBundle)
    }

    companion object {

        @JvmStatic
        fun create(owner: SavedStateOwner): SavedStateRestarter {
            return SavedStateRestarter(owner)
        }
    }
}
