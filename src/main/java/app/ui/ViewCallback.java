package app.ui;

import android.view.View;

/** Callback that receives a view with a state and returns the resulting state. */
public interface ViewCallback {
    /**
     * Java lets implementations return the same state instance unchanged.
     */
    ViewState onView(View currentView, ViewState state);
}
