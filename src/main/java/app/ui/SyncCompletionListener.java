/*
 * Success and failure callbacks for a Play services Task that write their outcome into a
 * LocationTracker. The flag ends up holding whichever outcome was delivered last.
 */
package app.ui;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

/**
 * Handles both outcomes of one task by setting the owner's activityUpdatesRegistered flag.
 */
public final class SyncCompletionListener implements OnSuccessListener, OnFailureListener {
    /**
     * Shared tracker; this listener only ever writes its activityUpdatesRegistered field.
     */
    public final LocationTracker owner;

    public SyncCompletionListener(LocationTracker syncState) {
        this.owner = syncState;
    }

    @Override
    public final void onFailure(Exception exc) {
        LocationTracker syncState = this.owner;
        // A failed registration clears the flag even if an earlier attempt had set it.
        syncState.activityUpdatesRegistered = false;
        AtraxKT.appContext.getPackageName();
        exc.toString();
    }

    @Override
    public final void onSuccess(Object obj) {
        LocationTracker syncState = this.owner;
        syncState.activityUpdatesRegistered = true;
    }
}
