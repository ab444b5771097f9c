/*
 * Holds four grouping settings: a key string, an index and two flags. The constructor sets them
 * once and they are only read back through the getters, so an instance never changes after it is
 * built.
 */
package app.ui;

public final class JsonGroupSpec {
    private final boolean addToRoot;
    private final boolean groupAsArrayOrObject;
    private final int inGroupObjectIndex;
    private final String groupKey;

    /**
     * Arguments are stored exactly as given, with no checks, so a null groupKey or a negative
     * index reaches callers of the getters unchanged.
     */
    public JsonGroupSpec(String groupKey, int inGroupObjectIndex, boolean groupAsArrayOrObject, boolean addToRoot) {
        this.groupKey = groupKey;
        this.inGroupObjectIndex = inGroupObjectIndex;
        this.groupAsArrayOrObject = groupAsArrayOrObject;
        this.addToRoot = addToRoot;
    }

    public final boolean isAddToRoot() {
        return this.addToRoot;
    }

    public final boolean isGroupAsArrayOrObject() {
        return this.groupAsArrayOrObject;
    }

    public final int getInGroupObjectIndex() {
        return this.inGroupObjectIndex;
    }

    public final String getGroupKey() {
        return this.groupKey;
    }
}
