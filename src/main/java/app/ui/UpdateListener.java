/*
 * Mixes per-instance flags with static scheduling: all listeners share one single-thread executor
 * and one tracked Future, so update tasks run one after another and later ones queue behind the
 * current one.
 */
package app.ui;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The service's update check: builds a {@link ForceUpdateTask} (server version file, cached APK,
 * pending-update prefs) and runs such tasks one at a time on a background thread. {@link #pending}
 * says whether the check should be run again; {@link #forced} whether the last request was a
 * forced update.
 */
public final class UpdateListener {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Only the latest submission is kept; since tasks run in order on one thread, it being done
     * means all earlier ones are done too.
     */
    private static Future<?> running;

    /**
     * True while a check asked for by the server (versionInformation "update") is to be retried:
     * a check that failed sets it, one with a usable result clears it. No check runs before the
     * server asks for one.
     */
    public volatile boolean pending;
    /** Whether the last check was requested as a forced update. */
    public volatile boolean forced;

    /** True while an update check or update download started here is still running. */
    public static synchronized boolean isUpdateInProgress() {
        return running != null && !running.isDone();
    }

    /** Runs the task on the update thread. */
    public static synchronized void dispatchUpdate(Runnable task) {
        // Submitting replaces the tracked Future, so isUpdateInProgress and release follow this
        // task from now on.
        running = executor.submit(task);
    }

    public boolean isReady() {
        return pending;
    }

    public boolean getLastCheck() {
        return forced;
    }

    /** Builds the check for this listener; {@code forced} makes a found update mandatory. */
    public ForceUpdateTask handleUpdateRequest(Context context, ServerConfig serverConfig, boolean forced) {
        // Only builds the task; nothing runs until it is run or dispatched.
        return new ForceUpdateTask(this, forced, context, serverConfig);
    }

    /** Stops a check that is still running (the service is going away). */
    public void release() {
        synchronized (UpdateListener.class) {
            if (running != null) {
                // cancel(true) interrupts the task if it is running and keeps it from starting if
                // it is still queued.
                running.cancel(true);
            }
        }
    }
}
