package app.view.state;

import android.util.SparseArray;
import android.view.View;

// Holds views and their saved state, indexed in several ways.
class ViewStateStore {

    // Saved state for each View.
    final f0.a_2<View, ViewState> viewStates = new f0.a_2<>();

    // Views keyed by their integer IDs.
    final SparseArray<View> viewsById = new SparseArray<>();

    /**
     * This class never fills or reads these collections itself; callers keep them.
     */
    final f0.d_2<View> viewSet = new f0.d_2<>();

    // Views keyed by name.
    final f0.a_2<String, View> viewsByName = new f0.a_2<>();
}
