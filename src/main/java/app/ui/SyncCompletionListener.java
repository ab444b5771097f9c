package app.ui;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

/**
 * Handles both outcomes of one task by setting the owner's lastSyncSucceeded flag.
 */
public final class SyncCompletionListener implements OnSuccessListener, OnFailureListener {
    public final SyncState owner;

    public SyncCompletionListener(SyncState syncState) {
        this.owner = syncState;
    }

    @Override
    public final void onFailure(Exception exc) {
        SyncState syncState = this.owner;
        syncState.lastSyncSucceeded = false;
        // These return values are discarded, so the failure path changes no other state.
        AtraxKT.dataUploader.getPackageName();
        exc.toString();
    }

    @Override
    public final void onSuccess(Object obj) {
        SyncState syncState = this.owner;
        syncState.lastSyncSucceeded = true;
    }
}
