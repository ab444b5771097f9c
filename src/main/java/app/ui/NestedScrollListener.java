/*
 * Adds to NestedScrollingParent2 the onNestedScroll overload whose consumed array reports the
 * scroll distance used.
 */
package app.ui;

import android.view.View;

import androidx.core.view.NestedScrollingParent2;

public interface NestedScrollListener extends NestedScrollingParent2 {
    void onNestedScroll(final View view, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int type, final int[] consumed);
}
