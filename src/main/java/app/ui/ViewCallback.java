package app.ui;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

/** Callback that receives a view with a state and returns the resulting state. */
public interface ViewCallback {
    /**
     * Java lets implementations return the same state instance unchanged.
     */
    WindowInsetsCompat onView(View currentView, WindowInsetsCompat state);
}
