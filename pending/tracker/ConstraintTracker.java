package tracker;

import android.content.Context;

import e2.j_2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps track of a constraint's state and notifies listeners of its changes. Tracking
 * starts when the first listener is added and stops when the last one is removed.
 *
 * @param <T> The type of the constraint state being tracked.
 */
public abstract class ConstraintTracker<T> {

    private static final String TAG = j_2.f("ConstraintTracker");

    private final Object lock = new Object();

    protected final Context appContext;
    protected final o2.a_2 taskExecutor;

    /**
     * Insertion-ordered, and a second add of the same listener is ignored, so no listener is
     * notified twice.
     */
    private final Set<i2.a_2<T>> listeners = new LinkedHashSet<>();

    T state;

    /* package */ ConstraintTracker(Context context, o2.a_2 taskExecutor) {
        // The application context is kept, so the tracker does not hold on to the caller's
        // activity or service.
        appContext = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    /**
     * Adds a new listener.
     *
     * @param listener The new listener.
     */
    public void addListener(i2.a_2<T> listener) {
        synchronized (lock) {
            if (listeners.add(listener)) {
                // Only the first listener reads the current state and starts tracking. Later
                // listeners just receive the state already held.
                if (listeners.size() == 1) {
                    state = getCurrentState();
                    j_2.c().a(
                            TAG,
                            String.format("%s: initial state = %s", getClass().getSimpleName(), state));
                    // The lock is reentrant, so startTracking may call setState on this thread
                    // without blocking.
                    startTracking();
                }
                // Send the initial state immediately after we are sure that we have the
                // first state.
                listener.a(state);
            }
        }
    }

    public abstract T getCurrentState();

    /**
     * Removes a listener.
     *
     * @param listener The listener.
     */
    public void removeListener(i2.a_2<T> listener) {
        synchronized (lock) {
            // Tracking stops only when a listener was actually removed and none remain. Removing
            // an unknown listener changes nothing.
            if (listeners.remove(listener) && listeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    public void setState(final T newTarget) {
        synchronized (lock) {
            // The identity check covers two nulls. A null state replaced by any non-null value
            // counts as a change.
            if (state != newTarget && (state == null || !state.equals(newTarget))) {
                state = newTarget;

                // Copied under the lock, so listeners added or removed afterwards do not affect
                // this delivery.
                final List<i2.a_2<T>> snapshot = new ArrayList<>(listeners);
                taskExecutor.a().execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                for (i2.a_2<T> listener : snapshot) {
                                    listener.a(state);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Starts tracking the constraint.
     */
    public abstract void startTracking();

    /**
     * Stops tracking the constraint.
     */
    public abstract void stopTracking();
}
