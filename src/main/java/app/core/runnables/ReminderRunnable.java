/*
 * Each run refreshes the stats through the service, then posts this same runnable again on the
 * service's handler, so one post starts a repeating cycle.
 */
package app.core.runnables;

import com.briteria.services.WakefulnessService;

/**
 * Refreshes the wakefulness notification every minute.
 */
public class ReminderRunnable implements Runnable {

    private final WakefulnessService service;

    public ReminderRunnable(WakefulnessService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.runStatsTask();
        // The repost comes after the stats task, so runs stay 60000 ms apart.
        service.periodicHandler.postDelayed(this, 60000);
    }

}
