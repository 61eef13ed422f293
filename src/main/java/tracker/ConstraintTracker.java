package tracker;

import android.content.Context;

import androidx.work.Logger;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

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

    private static final String TAG = Logger.tagWithPrefix("ConstraintTracker");

    private final Object lock = new Object();

    protected final Context appContext;
    protected final TaskExecutor taskExecutor;

    /**
     * Insertion-ordered, and a second add of the same listener is ignored, so no listener is
     * notified twice.
     */
    private final Set<ConstraintListener<T>> listeners = new LinkedHashSet<>();

    T state;

    /* package */ ConstraintTracker(Context context, TaskExecutor taskExecutor) {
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
    public void addListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            if (listeners.add(listener)) {
                // Only the first listener reads the current state and starts tracking. Later
                // listeners just receive the state already held.
                if (listeners.size() == 1) {
                    state = getCurrentState();
                    Logger.get().debug(
                            TAG,
                            String.format("%s: initial state = %s", getClass().getSimpleName(), state));
                    // The lock is reentrant, so startTracking may call setState on this thread
                    // without blocking.
                    startTracking();
                }
                // Send the initial state immediately after we are sure that we have the
                // first state.
                listener.onConstraintChanged(state);
            }
        }
    }

    public abstract T getCurrentState();

    /**
     * Removes a listener.
     *
     * @param listener The listener.
     */
    public void removeListener(ConstraintListener<T> listener) {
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
                final List<ConstraintListener<T>> snapshot = new ArrayList<>(listeners);
                taskExecutor.getMainThreadExecutor().execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                for (ConstraintListener<T> listener : snapshot) {
                                    listener.onConstraintChanged(state);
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
