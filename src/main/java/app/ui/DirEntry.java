/*
 * Holds an id and name pair whose fields never change after construction. Adapters render each
 * entry through toString, so the text a driver sees and filters on is always the name field.
 */
package app.ui;

/**
 * An entry of the acceptance report's pick lists: an id with the name shown for it (a driver as
 * "firstName lastName"). toString gives the name, which the dropdowns show and filter on.
 */
public class DirEntry {
    /**
     * The fields are public, so callers can read them directly or through the getters and get the
     * same value either way.
     */
    public final String id;
    public final String name;

    public DirEntry(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
