/*
 * Adds no state or behaviour, so a vehicle is shown and filtered by name like any DirEntry.
 */
package app.ui;

/**
 * A vehicle of the acceptance report definition: its id and its name (the registration number).
 */
public final class FileEntry extends DirEntry {

    public FileEntry(String id, String name) {
        super(id, name);
    }
}
