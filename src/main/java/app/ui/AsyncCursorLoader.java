package app.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import androidx.loader.content.ModernAsyncTask;

public class AsyncCursorLoader<D> {
    public int loaderId;
    public Context appContext;
    public boolean isObserving = false;
    public boolean isContentChanged = false;
    public LoadResult<D> resultHolder;
    /**
     * Starts true: a new loader counts as reset until a load is started.
     */
    public boolean isReset = true;
    public boolean pendingReload = false;
    public boolean isAbandoned = false;

    public interface LoadResult<D> {
    }

    /**
     * Method to indicate that the result is no longer needed by the
     * Loader. This should clean up an resources associated with the
     * loader data, if necessary.
     */
    public final void reset() {

        AsyncCursorLoader asyncCursorLoader = this;
        // This instance must also be a DriverCardLoader, or the cast throws ClassCastException.
        DriverCardLoader driverCardLoader = (DriverCardLoader) asyncCursorLoader;

        // Any running load is cancelled before the cursor is closed and dropped; all flags then
        // return to their initial values.
        driverCardLoader.cancelLoad();
        if (driverCardLoader.cursor != null && !driverCardLoader.cursor.isClosed()) {
            driverCardLoader.cursor.close();
        }
        driverCardLoader.cursor = null;
        isReset = true;
        isObserving = false;
        isContentChanged = false;
        pendingReload = false;
        isAbandoned = false;
    }

    /**
     * Notifies the loader of a change in the underlying data.
     * While observing, the current load is cancelled and a new one is started;
     * otherwise the change is remembered as a pending reload.
     */
    public final void onContentChanged() {

        AsyncCursorLoader asyncCursorLoader = this;

        if (isObserving) {
            ObservingLoader observingLoader = (ObservingLoader) asyncCursorLoader;

            observingLoader.cancelLoad();
            // A fresh task replaces the cancelled one, because an async task can only be executed
            // once.
            observingLoader.contentObserver = observingLoader.new LoadTask();
            observingLoader.startLoading();

        } else {
            // Not observing: remember the change for later.
            pendingReload = true;
        }
    }

    /*
     * Cancels the current load task & returns true if it was cancelled.
     */
    public final boolean cancelLoad() {

        AsyncCursorLoader asyncCursorLoader = this;

        // This instance must also be an ObservingLoader and a DriverCardLoader.
        ObservingLoader oldLoader = (ObservingLoader) asyncCursorLoader;
        ObservingLoader.LoadTask currentTask = oldLoader.contentObserver;

        boolean cancelled = false;

        if (currentTask != null) {

            // A cancel while not observing leaves a reload owed for later.
            if (!oldLoader.isObserving) {
                oldLoader.pendingReload = true;
            }

            // While a previous load is still being cancelled, the current task is just dropped.
            if (oldLoader.pendingLoad == null) {
                ModernAsyncTask asyncTask = oldLoader.contentObserver;
                // The flag is set before the future is cancelled. Passing false leaves a running
                // body to finish; cancel returns false if the task already completed.
                asyncTask.mCancelled.set(true);
                cancelled = asyncTask.mFuture.cancel(false);
                if (cancelled) {
                    // Kept as pendingLoad, so later cancels only drop their task until this slot
                    // is cleared.
                    oldLoader.pendingLoad = oldLoader.contentObserver;

                    DriverCardLoader driverCardLoader = (DriverCardLoader) oldLoader;
                    synchronized (driverCardLoader) {
                        if (driverCardLoader.cancellationSignal != null) {
                            driverCardLoader.cancellationSignal.cancel();
                        }
                    }
                }
            }
            // The current task is dropped whether or not the cancel succeeded.
            oldLoader.contentObserver = null;
        }
        return cancelled;
    }

    public AsyncCursorLoader(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(64);
        DebugTags.buildShortClassTag(this, sb);
        // Output ends like " id=3}".
        return sb.append(" id=").append(loaderId).append("}").toString();
    }

    public final class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver() {
            // The Handler binds to the constructing thread's Looper, so create this on a Looper
            // thread.
            super(new Handler());
        }

        @Override
        public final boolean deliverSelfNotifications() {
            // Changes made by this app itself also trigger onContentChanged.
            return true;
        }

        @Override
        public final void onChange(boolean selfChange) {
            AsyncCursorLoader.this.onContentChanged();
        }
    }
}
