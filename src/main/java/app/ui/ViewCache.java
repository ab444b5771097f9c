package app.ui;

import android.util.SparseArray;
import android.view.View;

/**
 * Holds view lookups by view, by integer id, as a set, and by name.
 */
public final class ViewCache {
    public final KeyValueMap<View, ViewInfo> viewInfos = new KeyValueMap<>();
    public final SparseArray<View> viewsById = new SparseArray<>();
    public final ValueStore<View> viewSet = new ValueStore<>();
    public final KeyValueMap<String, View> viewsByName = new KeyValueMap<>();
}
