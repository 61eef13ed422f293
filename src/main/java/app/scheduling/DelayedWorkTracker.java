package app.scheduling;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.background.greedy.GreedyScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import androidx.work.impl.model.WorkSpec;

/**
 * To manage delays and schedule work after a specified delay.
 *
 */

public class DelayedWorkTracker {
    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    final GreedyScheduler scheduler;
    private final RunnableScheduler delayScheduler;
    private final Map<String, Runnable> runnables;

    public DelayedWorkTracker(GreedyScheduler scheduler, RunnableScheduler runnableScheduler) {
        this.scheduler = scheduler;
        this.delayScheduler = runnableScheduler;
        this.runnables = new HashMap<>();
    }

    /**
     * Schedules work after a set delay
     *
     * @param work          represents instructions to schedule the actual work
     */
    public void schedule(final WorkSpec work) {
        // Any pending runnable for this id is dropped and cancelled first, so each id has at most
        // one delayed run and rescheduling replaces it.
        Runnable existingRunnable = runnables.remove(work.id);
        if (Objects.nonNull(existingRunnable)) {
            delayScheduler.cancel(existingRunnable);
        }
        Runnable newRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(TAG, String.format("Scheduling work %s", work.id));
                scheduler.schedule(work);
            }
        };
        runnables.put(work.id, newRunnable);
        long now = System.currentTimeMillis();
        // calculateNextRunTime() is read as an absolute epoch-millisecond time, so a value 5000 ms past now
        // gives a 5000 ms delay.
        long delay = work.calculateNextRunTime() - now;
        delayScheduler.scheduleWithDelay(delay, newRunnable);
    }

    /**
     * Cancels work with the given id if it exists.
     *
     * @param workSpecId The {@link String} id of the work
     */
    public void cancel(String workSpecId) {
        // An unknown or already-run id leaves nothing in the map, so nothing is cancelled.
        Runnable runnable = runnables.remove(workSpecId);
        if (Objects.nonNull(runnable)) {
            delayScheduler.cancel(runnable);
        }
    }
}
