/*
 * Handles a tap on one entry of a per-message action menu, choosing the action by the key of the
 * tapped entry in the menu's ItemListAdapter. The cursor and position identify the message row.
 * Each branch first moves the cursor to that row and does nothing if the move fails. The branches
 * delete the row and its media, copy text to the clipboard, add or remove the message id in the
 * fragment's translatedIds set, or show a details dialog. The menu dialog d is dismissed at the
 * end, except where a branch dismisses it itself and returns early.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.loader.app.LoaderManager;

import java.io.File;
import java.net.URLConnection;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;
import com.google.android.material.snackbar.Snackbar;

/**
 * One instance serves one opened menu, bound to a single message row through the cursor and
 * position given at construction.
 */
public final class MessageClickListener implements AdapterView.OnItemClickListener {

    /**
     * Cursor of the message list, only repositioned here and never closed; every branch reads its
     * columns after moveToPosition(position).
     */
    public final Cursor cursor;
    public final int position;
    /**
     * The menu dialog that owns the clicked list; it is dismissed once the chosen action has run.
     */
    public final DialogHelper d;
    /**
     * Gives access to the messages fragment, whose activity, strings, adapter, translatedIds and
     * loader every branch uses.
     */
    public final MessagesFragment.MessageLongClickListener actions;

    public MessageClickListener(MessagesFragment.MessageLongClickListener messageLongClickListener, Cursor cursor, int pos, DialogHelper dialHelper) {
        super();
        this.actions = messageLongClickListener;
        this.cursor = cursor;
        this.position = pos;
        this.d = dialHelper;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
        // The key of the entry at index which picks the action; a key matching no case only
        // dismisses the menu below.
        switch (((ItemListAdapter) parent.getAdapter()).items.get(which).key) {
            case "delete":
                if (cursor.moveToPosition(position)) {
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    int direction = cursor.getInt(cursor.getColumnIndex("direction"));
                    // an outgoing message that is still being sent cannot be deleted,
                    // the user is told so in a dialog instead
                    if ((direction == 1) && (status == 0)) {
                        d.dismiss();
                        // A separate DialogHelper shows the notice, because d has just been
                        // dismissed.
                        new DialogHelper().showActivityDialog(actions.messages.getActivity(), actions.messages.getString(R.string.cannot_delete_while_sending), 3, true, false, null, actions.messages.getString(R.string.btnCLOSE_upperCase), null, null, null);
                        return;

                    }

                    // Set before the row is removed, so the reload restarted below runs with
                    // doNotScroll.
                    actions.messages.scrollMode = Messages_helper.scrollMsg.doNotScroll;
                    String rowId = cursor.getString(cursor.getColumnIndex("_id"));
                    boolean result = false;
                    // Without an open database or a non-empty row id nothing is deleted, result
                    // stays false, and neither the file removal nor the reload happens.
                    if (DatabaseHelper.database != null && rowId != null && !rowId.isEmpty()) {
                        SQLiteDatabase db = DatabaseHelper.database;
                        // Counts as success only when exactly one row was removed.
                        result = db.delete("chatMsgs", "_id".concat(" = ?"), new String[]{rowId}) == 1;
                    }
                    if (result) {
                        int data_type = cursor.getInt(cursor.getColumnIndex("data_type"));
                        // Media files go for data_type 2 in either direction, but for data_type 1
                        // only on incoming rows; for example, data_type 1 with direction 1 keeps
                        // its file.
                        boolean proceed = ((data_type == 1) && (direction == 0)) || (data_type == 2);
                        if (proceed) {
                            String path = cursor.getString(cursor.getColumnIndex("media_url"));
                            actions.messages.textHelper._deleteFile(path);
                            // The type is guessed from the file extension alone, for example
                            // "a.jpg" gives "image/jpeg". An unknown extension gives null, and
                            // then no gallery entry is removed.
                            String smth = URLConnection.guessContentTypeFromName(path);
                            if (smth != null && smth.startsWith("image")) {
                                File pic = new File(path);
                                CameraHelper.deleteImageFromGallery(actions.messages.getActivity(), pic);
                            }
                        }
                        // Restarts loader 0 with the fragment as callbacks, so the list is queried
                        // again without the deleted row.
                        LoaderManager.getInstance(actions.messages).restartLoader(0, null, actions.messages);
                    }
                }
                break;
            case "showTranslated":
                if (cursor.moveToPosition(position)) {
                    String id_str = cursor.getString(cursor.getColumnIndex("message_id"));
                    // Removing the id from translatedIds makes the adapter draw this message
                    // differently on the refresh below; showOriginal adds it back.
                    actions.messages.translatedIds.remove(id_str);
                    // refresh
                    actions.messages.adapter.notifyDataSetChanged();
                }
                break;
            case "copy":
                if (cursor.moveToPosition(position)) {
                    // Stays empty for data_type 1 and for any type outside 0 to 4, so an empty
                    // string is then copied.
                    String result = "";
                    switch (cursor.getInt(cursor.getColumnIndex("data_type"))) {
                        case 0:
                            result = cursor.getString(cursor.getColumnIndex("body"));
                            break;
                        case 1:
                            result = "";
                            break;
                        case 2:
                            // Only the file name is copied; for example, "/media/photo.jpg" gives
                            // "photo.jpg".
                            File file = new File(cursor.getString(cursor.getColumnIndex("media_url")));
                            result = file.getName();
                            break;
                        case 3:
                            // Copies body and media_url on two lines.
                            result = cursor.getString(cursor.getColumnIndex("body")).concat("\n").concat(cursor.getString(cursor.getColumnIndex("media_url")));
                            break;
                        case 4:
                            result = cursor.getString(cursor.getColumnIndex("body"));
                            break;
                    }
                    ClipboardManager clipboard = (ClipboardManager) actions.messages.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // If the clipboard service is unavailable, nothing is copied and no snackbar
                    // is shown.
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(actions.messages.getString(R.string.renrovel_kt), result);
                        clipboard.setPrimaryClip(clip);
                        // Duration -1 is Snackbar.LENGTH_SHORT.
                        Snackbar.make(actions.messages.rootView, actions.messages.getString(R.string.copied_to_clipboard), -1).show();

                    }
                }
                break;
            case "showOriginal":
                if (cursor.moveToPosition(position)) {
                    String id_str = cursor.getString(cursor.getColumnIndex("message_id"));
                    // Adding the id here is the counterpart of the removal in showTranslated.
                    actions.messages.translatedIds.add(id_str);
                    // refresh
                    actions.messages.adapter.notifyDataSetChanged();
                }
                break;
            case "details": // message Information
                if (cursor.moveToPosition(position)) {
                    // first we need to close current menu
                    d.dismiss();
                    // Message status is taken from the status column of the database and
                    // this value is translated into a user readable information
                    //      status = 0 -> Wysyłanie / Sending
                    //      status = 1 -> Wysłane / Sent
                    //      any other status -> Błąd / Failure
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    String status_str = switch (status) {
                        case 0 -> actions.messages.getString(R.string.messageStatus_sending);
                        case 1 -> actions.messages.getString(R.string.messageStatus_sent);
                        default -> actions.messages.getString(R.string.messageStatus_sent_error);
                    };

                    long realSize = 0;

                    int data_type = cursor.getInt(cursor.getColumnIndex("data_type"));
                    // data_type 3 forces a size of 0, so the file name and size section is left
                    // out; for other types a stored media_size of 0 or less has the same effect.
                    if (data_type == 3) {
                        realSize = 0;
                    } else {
                        realSize = cursor.getLong(cursor.getColumnIndex("media_size"));
                    }
                    // incoming messages show the sender's and the local timestamp,
                    // outgoing messages show the timestamp and the sending status
                    int direction = cursor.getInt(cursor.getColumnIndex("direction"));
                    StringBuilder message = new StringBuilder();
                    // Both directions build the same optional file section, and then different
                    // date lines.
                    if (direction == 0) {
                        if (realSize > 0) {
                            message
                                    .append(actions.messages.getString(R.string.fileName))
                                    .append("\n")
                                    .append(new File(cursor.getString(cursor.getColumnIndex("media_url"))).getName())
                                    .append("\n\n")
                                    .append(actions.messages.getString(R.string.file_size_colon))
                                    .append("\n")
                                    .append(actions.messages.messageService.formatBytes(realSize, actions.messages.getActivity()))
                                    .append("\n\n");
                        }
                        message
                                .append(actions.messages.getString(R.string.sent_date_colon))
                                .append("\n")
                                .append(DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", cursor.getLong(cursor.getColumnIndex("receiver_timestamp"))).toString())
                                .append("\n\n")
                                .append(actions.messages.getString(R.string.receive_date_colon))
                                .append("\n")
                                .append(DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", cursor.getLong(cursor.getColumnIndex("timestamp"))).toString());
                    } else {
                        if (realSize > 0) {
                            message
                                    .append(actions.messages.getString(R.string.fileName))
                                    .append("\n")
                                    .append(new File(cursor.getString(cursor.getColumnIndex("media_url"))).getName())
                                    .append("\n\n")
                                    .append(actions.messages.getString(R.string.file_size_colon))
                                    .append("\n")
                                    .append(actions.messages.messageService.formatBytes(realSize, actions.messages.getActivity())).append("\n\n");
                        }

                        message
                                .append(actions.messages.getString(R.string.sent_date_colon))
                                .append("\n")
                                .append(DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", cursor.getLong(cursor.getColumnIndex("timestamp"))).toString())
                                .append("\n\n")
                                .append(actions.messages.getString(R.string.status_colon))
                                .append("\n")
                                .append(status_str);
                    }
                    // A new DialogHelper is used because the menu dialog d was dismissed at the
                    // start of this branch.
                    DialogHelper infoDialog = new DialogHelper();
                    infoDialog.showActivityDialog(actions.messages.getActivity(), message.toString(), 2, true, false, null, actions.messages.getString(R.string.btnCLOSE_upperCase), null, null, null);
                    ((AppCompatTextView) infoDialog.dialog.findViewById(R.id.dialog_message)).setGravity(Gravity.START);

                    // we are done here and we can leave
                    return;
                }
                break;
        }
        // Reached by every path that did not return early, including failed cursor moves, so the
        // menu always closes.
        d.dismiss();
    }
}
