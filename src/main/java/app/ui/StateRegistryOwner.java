package app.ui;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

/**
 * Adds access to the AndroidX saved-state registry on top of LifecycleOwner.
 */
public interface StateRegistryOwner extends LifecycleOwner {
    SavedStateRegistry getSavedStateRegistry();
}
