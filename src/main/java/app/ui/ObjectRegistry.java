package app.ui;

import java.util.ArrayList;

/**
 * An index-based registry of objects.
 *
 * <p>Objects are stored in a list and referred to by their list index.
 */
public final class ObjectRegistry {

    /** Marker object that can be stored in place of a value (see {@link #appendMarker()}). */
    public static final Object NULL_MARKER = new Object();

    public final ArrayList<Object> items = new ArrayList<>();

    /** Creates a registry seeded with a single {@code null} entry (index 0). */
    public ObjectRegistry() {
        // Index 0 always holds null from construction, so the first real append gets index 1 and
        // indexOf(null) returns 0.
        append(null);
    }

    /** Returns the index of the first entry identical (==) to {@code target}, or -1. */
    public final int indexOf(Object target) {
        for (int i = 0; i < items.size(); i++) {
            // Matching is by identity, not equals(): an equal but distinct object is not found and
            // returns -1.
            if (items.get(i) == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns whether the entry at {@code index} is the {@link #NULL_MARKER}, i.e. its object is
     * still being built.
     */
    public final boolean isInProgress(int index) {
        return items.get(index) == NULL_MARKER;
    }

    /** Appends {@code value} at the end and returns its new index. */
    public final int append(Object value) {
        items.add(value);
        return items.size() - 1;
    }

    /** Returns the item at {@code index} (unchecked cast). */
    @SuppressWarnings("unchecked")
    public final <T> T getItem(int index) {
        return (T) items.get(index);
    }

    /** Returns true if {@code index} is below the number of entries. */
    public final boolean hasIndex(int index) {
        return index < items.size();
    }

    /**
     * Removes the old entry (when the list has already grown past {@code index})
     * and then inserts the new one at exactly that position.
     */
    public final void replaceAt(int index, Object value) {
        // If index equals the size, nothing is removed and the value is appended; above the size,
        // add() throws IndexOutOfBoundsException.
        if (items.size() > index) {
            items.remove(index);
        }
        items.add(index, value);
    }

    /** Appends the {@link #NULL_MARKER} and returns its index. */
    public final int appendMarker() {
        return append(NULL_MARKER);
    }
}
