/*
 * Mutable state for one report element. Only the name is fixed at construction. The entry kind,
 * flags, note, files and row view are filled in later, for example by AttachmentBinder when the
 * dialog is confirmed.
 */
package app.ui;

import android.view.View;

import java.util.List;

import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;

/**
 * One element of an acceptance report group (or the report's additional note): its name, the kind
 * of value it takes (entryField 0 checkbox only, 1 percent, 2 amount), whether it is required, and
 * what the driver entered: the checkbox state, a note and attached files. elementView is the row
 * shown for it.
 */
public final class AttachmentNote {
    public final String elementName;
    public int entryField;
    public boolean isRequired;
    /**
     * The flags start false, and note, attachmentList and elementView start null until assigned.
     */
    public boolean isChecked;
    public String note;
    public List<Media_helper.FileListItem> attachmentList;
    public View elementView;

    public AttachmentNote(String elementName) {
        this.elementName = elementName;
    }

    public final String getElementName() {
        return elementName;
    }

    /**
     * The title of the dialog asking for this element's note.
     */
    public final String getTitle() {
        // Returns the same value as getElementName.
        return elementName;
    }
}
