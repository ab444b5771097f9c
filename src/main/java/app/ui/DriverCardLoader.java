package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.ContentResolverCompat;
import androidx.core.os.CancellationSignal;
import androidx.core.os.OperationCanceledException;

/**
 * Loads a cursor for uri off the main thread and registers forceLoadObserver on it so content
 * changes trigger a reload.
 */
public class DriverCardLoader extends AsyncCursorLoader<Cursor> {
    public String[] projection;
    public String selection;
    public String[] selectionArgs;
    public String sortOrder;
    public Cursor c;
    public final AsyncCursorLoader<Cursor>.ContentChangeObserver forceLoadObserver =
            new ContentChangeObserver();
    public Uri uri;

    public CancellationSignal mCancellationSignal;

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
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
            mCancellationSignal = new CancellationSignal();
        }
        try {
            Cursor cursor = ContentResolverCompat.query(getContext().getContentResolver(), uri,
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

    @Override
    public void deliverResult(Cursor cursor) {
        // After a reset the result is unwanted, so it is closed and never stored.
        if (isReset()) {
            if (cursor != null) {
                cursor.close(); // releasing the Native Memory(non-JVM)
            }
            return;
        }
        Cursor oldCursor = c;
        c = cursor;
        if (isStarted()) {
            // LoaderManager sets it directly on the main thread and posts it from any other thread.
            super.deliverResult(cursor);
        }
        // The old cursor is closed only after the new one is stored and delivered, and never when
        // the same instance comes again.
        if (oldCursor != null && oldCursor != c && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        // A cursor already held is delivered at once; a new load runs when there is none yet or
        // the content changed while stopped.
        if (c != null) {
            deliverResult(c);
        }
        if (takeContentChanged() || c == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (c != null && !c.isClosed()) {
            c.close();
        }
        c = null;
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // The result of a cancelled load is never delivered, so it is closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
