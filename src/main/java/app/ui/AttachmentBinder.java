/*
 * Click handler that copies a dialog's input into an AttachmentNote. At click time it looks up the
 * note field in the dialog's view, stores that text and the attachment list it was built with, and
 * then dismisses the dialog. dialogView must still be set when the click arrives, because the
 * field is only found then.
 */
package app.ui;

import android.text.Editable;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;

/**
 * The confirm button of the note-and-files dialog of an acceptance report element: stores the
 * typed note and the dialog's edited copy of the attachment list in the element, then closes the
 * dialog.
 */
public final class AttachmentBinder implements View.OnClickListener {
    public final DialogHelper dialogHelper;
    public final AttachmentNote note;
    /**
     * Stored by reference, so later changes to this list also show in the note after the click.
     */
    public final List<Media_helper.FileListItem> attachmentList;

    public AttachmentBinder(DialogHelper dialogHelper, AttachmentNote note, List<Media_helper.FileListItem> attachmentList) {
        this.dialogHelper = dialogHelper;
        this.note = note;
        this.attachmentList = attachmentList;
    }

    @Override
    public final void onClick(View view) {
        TextInputEditText noteText = dialogHelper.dialogView.findViewById(R.id.attachNoteFile_noteText);
        Editable text = noteText.getText();
        // A null Editable becomes an empty string, so note is never null after a confirm.
        note.note = text != null ? text.toString() : "";
        note.attachmentList = attachmentList;
        // Dismissed only after both fields are written.
        dialogHelper.dismiss();
    }
}
