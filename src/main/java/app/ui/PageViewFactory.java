/*
 * Abstract source of views created per view type, plus a readiness check.
 */
package app.ui;

import android.view.View;

public abstract class PageViewFactory {
    public abstract boolean isReady();

    public abstract View createView(int viewType);
}
