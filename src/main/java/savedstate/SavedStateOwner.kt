package savedstate

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

/**
 * Lifecycle owner that also exposes the registry used for saving and restoring state.
 */
interface SavedStateOwner : LifecycleOwner {
    /**
     * The [SavedStateRegistry] bound to this owner.
     */
    val savedStateRegistry: SavedStateRegistry
}
