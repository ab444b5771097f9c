package app.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import androidx.core.util.DebugUtils;
import androidx.loader.content.AsyncTaskLoader;

/**
 * Base of the cursor loaders: androidx's AsyncTaskLoader runs the load task and keeps the
 * started/reset/content-changed state that LoaderManager drives.
 */
public abstract class AsyncCursorLoader<D> extends AsyncTaskLoader<D> {

    /**
     * Called by reset() when the result is no longer needed by the
     * Loader. This should clean up an resources associated with the
     * loader data, if necessary.
     */
    @Override
    protected void onReset() {

        AsyncCursorLoader asyncCursorLoader = this;
        // This instance must also be a DriverCardLoader, or the cast throws ClassCastException.
        DriverCardLoader driverCardLoader = (DriverCardLoader) asyncCursorLoader;

        // Any running load is cancelled before the cursor is closed and dropped; Loader.reset()
        // then returns all flags to their initial values.
        driverCardLoader.cancelLoad();
        if (driverCardLoader.c != null && !driverCardLoader.c.isClosed()) {
            driverCardLoader.c.close();
        }
        driverCardLoader.c = null;
    }

    /*
     * Cancels the query of the load being cancelled; AsyncTaskLoader.cancelLoad() cancels the task.
     */
    @Override
    public void cancelLoadInBackground() {

        AsyncCursorLoader asyncCursorLoader = this;

        // This instance must also be a DriverCardLoader.
        DriverCardLoader driverCardLoader = (DriverCardLoader) asyncCursorLoader;
        synchronized (driverCardLoader) {
            if (driverCardLoader.mCancellationSignal != null) {
                driverCardLoader.mCancellationSignal.cancel();
            }
        }
    }

    public AsyncCursorLoader(Context context) {
        super(context);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, sb);
        // Output ends like " id=3}".
        return sb.append(" id=").append(getId()).append("}").toString();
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
