package savedstate

import android.view.View
import androidx.savedstate.R

/**
 * Stores the [SavedStateOwner] in this view's tags.
 */
fun View.setViewTreeSavedStateOwner(owner: SavedStateOwner?) {
    // Passing null stores null under the tag, clearing any previously set owner.
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
