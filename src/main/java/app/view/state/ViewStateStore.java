package app.view.state;

import android.util.SparseArray;
import android.view.View;
import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.transition.TransitionValues;

// Holds views and their saved state, indexed in several ways.
class ViewStateStore {

    // Saved state for each View.
    final ArrayMap<View, TransitionValues> viewStates = new ArrayMap<>();

    // Views keyed by their integer IDs.
    final SparseArray<View> viewsById = new SparseArray<>();

    /**
     * This class never fills or reads these collections itself; callers keep them.
     */
    final LongSparseArray<View> viewSet = new LongSparseArray<>();

    // Views keyed by name.
    final ArrayMap<String, View> viewsByName = new ArrayMap<>();
}
