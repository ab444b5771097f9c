package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.core.os.OperationCanceledException;

/**
 * Loads a cursor for uri off the main thread and registers forceLoadObserver on it so content
 * changes trigger a reload.
 */
public class DriverCardLoader extends ObservingLoader<Cursor> {
    public String[] projection;
    public String selection;
    public String[] selectionArgs;
    public String sortOrder;
    public Cursor c;
    public final AsyncCursorLoader<Cursor>.ContentChangeObserver forceLoadObserver =
            new AsyncCursorLoader.ContentChangeObserver();
    public Uri uri;

    public CancelGuard mCancellationSignal;

    public DriverCardLoader(Context context, Uri uri, String[] projection,
                            String selection, String sortOrder) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = null;
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        // The pending-cancel check and the new signal share one lock with the clearing in the
        // finally block.
        synchronized (this) {
            // Abort if a cancellation of this load is already pending.
            if (super.cancellingTask != null) {
                throw new OperationCanceledException();
            }
            mCancellationSignal = new CancelGuard();
        }
        try {
            Cursor cursor = ResolverQueries.query(context.getContentResolver(), uri,
                    projection, selection, selectionArgs, sortOrder, mCancellationSignal);
            if (cursor != null) {
                try {
                    // Ensure the cursor window is filled.
                    cursor.getCount();
                    cursor.registerContentObserver(forceLoadObserver);
                } catch (RuntimeException ex) {
                    // The cursor is never returned on this path, so it is closed here.
                    cursor.close();
                    throw ex;
                }
            }
            return cursor;
        } finally {
            // Cleared on every exit: result, exception or cancellation.
            synchronized (this) {
                mCancellationSignal = null;
            }
        }
    }

    public final void releaseCursor(Cursor cursor) {
        // After a reset the result is unwanted, so it is closed and never stored.
        if (reset) {
            if (cursor != null) {
                cursor.close(); // releasing the Native Memory(non-JVM)
            }
            return;
        }
        Cursor oldCursor = c;
        c = cursor;
        if (observing) {
            AsyncCursorLoader.LoadResult<Cursor> result = this.resultHolder;
            if (result != null) {
                LoaderRegistry.LoaderEntry<Cursor> entry = (LoaderRegistry.LoaderEntry) result;
                // Delivered directly on the main thread and posted from any other thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    entry.deliverResult(cursor);
                } else {
                    entry.postResult(cursor);
                }
            }
        }
        // The old cursor is closed only after the new one is stored and delivered, and never when
        // the same instance comes again.
        if (oldCursor != null && oldCursor != c && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }
}
