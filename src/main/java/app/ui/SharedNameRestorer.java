/*
 * Sets transition names on two view lists, giving each view the name at the same index in its
 * paired name list. TransitionImpl.swapSharedElementNames schedules it for the next pre-draw to
 * undo its temporary renaming.
 */
package app.ui;

import android.view.View;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

public final class SharedNameRestorer
implements Runnable {
    public final int count;
    public final ArrayList targetViews;
    public final ArrayList targetNames;
    public final ArrayList sourceViews;
    public final ArrayList sourceNames;

    public SharedNameRestorer(int count, ArrayList targetViews, ArrayList targetNames, ArrayList sourceViews, ArrayList sourceNames) {
        this.count = count;
        this.targetViews = targetViews;
        this.targetNames = targetNames;
        this.sourceViews = sourceViews;
        this.sourceNames = sourceNames;
    }

    @Override
    public final void run() {
        int i = 0;
        // Every list must hold at least count entries, or get throws IndexOutOfBoundsException.
        while (i < this.count) {
            ViewCompat.setTransitionName((View)this.targetViews.get(i), (String)this.targetNames.get(i));
            ViewCompat.setTransitionName((View)this.sourceViews.get(i), (String)this.sourceNames.get(i));
            ++i;
        }
    }
}
