package app.ui;

import androidx.savedstate.SavedStateRegistry;

/**
 * Adds access to the AndroidX saved-state registry on top of LifecycleHolder.
 */
public interface StateRegistryOwner extends LifecycleHolder {
    SavedStateRegistry getSavedStateRegistry();
}
