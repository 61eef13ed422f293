package app.scheduling;

import e2.j_2;
import e2.q_2;

import app.scheduling.b_2;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import m2.p_2;

/**
 * To manage delays and schedule work after a specified delay.
 *
 */

public class DelayedWorkTracker {
    static final String TAG = j_2.f("DelayedWorkTracker");

    final b_2 scheduler;
    private final q_2 delayScheduler;
    private final Map<String, Runnable> runnables;

    public DelayedWorkTracker(b_2 scheduler, q_2 runnableScheduler) {
        this.scheduler = scheduler;
        this.delayScheduler = runnableScheduler;
        this.runnables = new HashMap<>();
    }

    /**
     * Schedules work after a set delay
     *
     * @param work          represents instructions to schedule the actual work
     */
    public void schedule(final p_2 work) {
        // Any pending runnable for this id is dropped and cancelled first, so each id has at most
        // one delayed run and rescheduling replaces it.
        Runnable existingRunnable = runnables.remove(work.a);
        if (Objects.nonNull(existingRunnable)) {
            delayScheduler.b(existingRunnable);
        }
        Runnable newRunnable = new Runnable() {
            @Override
            public void run() {
                j_2.c().a(TAG, String.format("Scheduling work %s", work.a));
                scheduler.d(work);
            }
        };
        runnables.put(work.a, newRunnable);
        long now = System.currentTimeMillis();
        // work.a() is read as an absolute epoch-millisecond time, so a value 5000 ms past now
        // gives a 5000 ms delay.
        long delay = work.a() - now;
        delayScheduler.a(delay, newRunnable);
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
            delayScheduler.b(runnable);
        }
    }
}
