/*
 * Builds the storage paths for the acceptance protocol JSON, checks that a protocol object carries
 * both signature ids, and wires the click handlers of an attach-note dialog. A click on the
 * attach-note control clears focus through the host. It then opens a single-button dialog over a
 * copy of the note's attachments and fills in the file counter, the hint and any saved note text.
 * The add-picture, take-picture and file-counter views share one GroupsFilesClickListener, which
 * hands that copy to the host fragment before opening a files dialog or an attachment picker.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;

public final class AcceptanceProtocol {

    public final Context context;
    public AttachmentNote note;
    public int mode;

    public AcceptanceProtocol(Context context) {
        this.context = context;
    }

    public interface AttachmentHost {
        void onClearRequested();
    }

    /**
     * Joins internalDir, nvm_common and acceptanceProtocol with AtraxKT.pathSeparator between each
     * part; getProtocolJsonUrl appends acceptanceProtocol.json to this path.
     */
    public static String getProtocolBasePath() {

        return LogFiles.internalDir.concat(AtraxKT.pathSeparator)
                .concat("nvm_common").concat(AtraxKT.pathSeparator)
                .concat("acceptanceProtocol");
    }

    public static String getProtocolJsonUrl() {

        return getProtocolBasePath()
                .concat(AtraxKT.pathSeparator)
                .concat("acceptanceProtocol.json");
    }

    /**
     * The && short-circuits, so a missing recipient or sender key gives false without calling
     * getJSONObject. A key that holds a non-object value makes getJSONObject throw JSONException.
     */
    public static boolean hasSignatureIds(JSONObject jsonObject) throws JSONException {

        boolean hasRecipientSig = jsonObject.has("recipient")
                && jsonObject.getJSONObject("recipient").has("signatureId");

        boolean hasSenderSig = jsonObject.has("sender")
                && jsonObject.getJSONObject("sender").has("signatureId");

        return hasRecipientSig && hasSenderSig;
    }

    /**
     * Non-static, so the dialog is shown with the enclosing AcceptanceProtocol's context.
     */
    public final class AttachNoteClickListener implements View.OnClickListener {

        public final AttachmentHost host;
        public final String title;
        public final String hint;
        public final AttachmentNote note;

        public AttachNoteClickListener(AttachmentHost host, String title, String hint,
                                       AttachmentNote note) {
            this.title = title;
            this.hint = hint;
            this.host = host;
            this.note = note;
        }

        @Override
        public void onClick(View view) {

            // A non-null host must be an AcceptanceReportFragment.ClearFocusCallback, or the cast throws
            // ClassCastException.
            if (host != null) {
                ((AcceptanceReportFragment.ClearFocusCallback) host).onClearRequested();
            }

            ArrayList<Media_helper.FileListItem> attachmentList;

            // Creating the list here keeps the copy below and the counter update from receiving
            // null.
            if (note.attachmentList == null) {
                note.attachmentList = new ArrayList<>();
            }

            DialogHelper dialogHelper = new DialogHelper();
            // the dialog edits a copy of the attachments
            attachmentList = new ArrayList<>(note.attachmentList);
            dialogHelper.showSingleButtonDialog(context, title, new AttachmentBinder(dialogHelper, note, attachmentList));

            View dialogView = dialogHelper.dialogView;
            AppCompatTextView textView = (AppCompatTextView) dialogView.findViewById(R.id.groups_files);
            // The counter is filled from the note's own list, which at this point holds the same
            // items as the copy.
            OrdersHelper.updateFileCounters(context, textView, null, note.attachmentList);

            // One instance serves all three views; onClick tells them apart by view id.
            final GroupsFilesClickListener onAttachClickListener =
                    new GroupsFilesClickListener(host, textView, attachmentList);
            dialogView.findViewById(R.id.groups_addPicture).setOnClickListener(onAttachClickListener);
            dialogView.findViewById(R.id.groups_takePicture).setOnClickListener(onAttachClickListener);
            textView.setOnClickListener(onAttachClickListener);

            ((TextInputLayout) dialogView.findViewById(R.id.attachNoteFile_noteTextLayout)).setHint(hint);

            if (note.note != null && !note.note.isEmpty()) {

                ((TextInputEditText) dialogView.findViewById(R.id.attachNoteFile_noteText))
                        .setText(note.note);
            }
        }
    }

    /**
     * Static, so it has no enclosing context and reaches a Context through the host's fragment
     * instead.
     */
    public static final class GroupsFilesClickListener implements View.OnClickListener {

        public final AttachmentHost host;
        public final List<Media_helper.FileListItem> fileList;
        public final AppCompatTextView filesView;

        public GroupsFilesClickListener(AttachmentHost host, AppCompatTextView filesView,
                                        List<Media_helper.FileListItem> fileList) {

            this.host = host;
            this.filesView = filesView;
            this.fileList = fileList;
        }

        @Override
        public void onClick(View view) {

            // With a null host the click does nothing, since every action needs the host's
            // fragment.
            if (host != null) {

                ((AcceptanceReportFragment.ClearFocusCallback) host).outer.attachmentList = this.fileList;

                OrdersHelper ordersHelper = new OrdersHelper(
                        ((AcceptanceReportFragment.ClearFocusCallback) host).outer.getContext());

                // The counter text view opens the files dialog; both picture buttons fall through
                // to the picker.
                if (view.getId() == R.id.groups_files) {

                    ordersHelper.showFilesDialog(
                            ((AcceptanceReportFragment.ClearFocusCallback) host).outer.getContext(),
                            this.filesView, ((AcceptanceReportFragment.ClearFocusCallback) host).outer.attachmentList);

                } else {

                    ((AcceptanceReportFragment.ClearFocusCallback) host).outer.contextView = this.filesView;
                    // The fragment's contextView is pointed at this counter view first. The picker
                    // then receives the fragment, the clicked picture button and the fragment
                    // class name as a string.
                    ordersHelper.openAttachmentPicker(((AcceptanceReportFragment.ClearFocusCallback) host).outer, view,
                            AcceptanceReportFragment.class.toString());
                }
            }
        }
    }
}
