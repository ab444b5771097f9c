/*
 * Handles clicks on the messages screen, choosing what to do from the action code fixed at
 * construction. One path reads the typed text and first writes it to the local chat store. Only if
 * that write succeeds does it clear the input, reload the message list scrolled to the end, and
 * queue a JSON copy for upload. The other path launches the file explorer activity, and the chosen
 * file comes back to the fragment as an activity result.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.File_Explorer_Activity;
import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;

public final class MessageSendClickListener implements View.OnClickListener {
    public final int action;
    public final MessagesFragment fragment;

    public MessageSendClickListener(MessagesFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 sends a message; every other value, including negatives, opens the file explorer.
        switch (this.action) {
            case 0:
                MessageSendClickListener.sendMessage(this.fragment, view);
                return;
            default:
                MessageSendClickListener.openFileExplorer(this.fragment, view);
                return;
        }
    }

    private static void sendMessage(MessagesFragment fragment, View v) {
        EditText input = (EditText) fragment.rootView.findViewById(R.id.msgBodyWrite);
        String data = input.getText().toString();
        // Empty input does nothing, but whitespace-only text is not empty and is sent.
        if (!data.isEmpty()) {
            // Service command: reset stored preferences instead of sending a message
            if (data.equals("!service.refreshPeriodic=1")) {
                // The text must match exactly. The command text is never stored or queued, and the
                // field is still cleared.
                fragment.messageService.resetCommonPrefs(fragment.getContext());
                input.setText("");
            } else {
                // The time is converted to the server clock once and reused, so the local row and
                // the queued item carry the same value. The JSON takes whole seconds: for example,
                // 5000123 ms becomes 5000.
                long time = fragment.messageService.toServerTime(System.currentTimeMillis());
                JsonHelper messageService = fragment.messageService;
                FragmentActivity activity = fragment.getActivity();
                String senderName = AtraxKT.serverConfig.getStandbyDriver().firstName + " " + AtraxKT.serverConfig.getStandbyDriver().lastName;
                Recipient selectedSpeditor = fragment.selectedSpeditor;
                // The recipient is null when no speditor is selected. A false result skips
                // queueing and shows the error dialog instead.
                if (messageService.insertChatMessage(activity, time, null, senderName, selectedSpeditor != null ? selectedSpeditor.getId() : null, AtraxKT.serverConfig.getStandbyDriver().accountID, 1, 0, data, null, null, 0, null, null, null, AtraxKT.serverConfig.getStandbyDriver().language)) {
                    input.setText("");
                    // The scroll mode is set before the loader restart so that the reload, which
                    // brings in the new row, scrolls to the end.
                    fragment.scrollMode = Messages_helper.scrollMsg.scrollToEnd;
                    LoaderManager.getInstance(fragment).restartLoader(0, null, fragment);
                    JSONObject jMsg = new JSONObject();
                    try {
                        if (AtraxKT.serverConfig.getStandbyDriver().permissions.messagesRecipientEnabled) {
                            Recipient speditor = fragment.selectedSpeditor;
                            // recipientId is added only when the permission is on, a recipient
                            // with an id is selected and the accounts list exists; otherwise the
                            // JSON has no recipient.
                            if (speditor != null && speditor.getId() != null && MessagesFragment.accounts != null) {
                                jMsg.put("recipientId", fragment.selectedSpeditor.getId());
                            }
                        }
                        jMsg.put("time", time / 1000L);
                        jMsg.put("data", data);
                        jMsg.put("type", "message");
                        jMsg.put("language", AtraxKT.serverConfig.getStandbyDriver().language);
                        // Location fields go into the same object before it is serialised below.
                        fragment.messageService.putLocationData(fragment.getContext(), jMsg);
                        MessageQueue instance = MessageQueue.InstanceHolder.instance;
                        ServerConfig serverConfig = AtraxKT.serverConfig;
                        String jStringMessage = jMsg.toString();
                        // The item is stored to disk, refreshes the message window when handled,
                        // and is tied to the standby driver's login.
                        MessageQueue.QueueItem item = new MessageQueue.QueueItem(3);
                        item.timestamp = time;
                        item.storeQueueToDisk = true;
                        item.data = jStringMessage;
                        item.userLogin = serverConfig.getStandbyDriver().login;
                        item.updateMessageWindow = true;
                        instance.addToQueue(item);
                    } catch (JSONException ex) {
                        LogFiles.logMessage("(message send prepare:JSONObject parse) ", ex);
                    }
                } else {
                    new DialogHelper().showActivityDialog(fragment.getActivity(), fragment.getString(R.string.db_write_error), 3, true, false, null, fragment.getString(R.string.btnCLOSE_upperCase), null, null, null);
                }
            }
        }
    }

    private static void openFileExplorer(MessagesFragment fragment, View v) {
        Fragment host = fragment;
        // The extras ask for reduced image size and non-preview mode and name this fragment class
        // as the caller. Request code 3 identifies the result when it returns.
        Intent intent = new Intent(host.getActivity(), File_Explorer_Activity.class);
        intent.putExtra("me_reduceImageSize", true);
        intent.putExtra("me_previewMode", false);
        intent.putExtra("me_calledID", MessagesFragment.class.toString());
        host.startActivityForResult(intent, 3);
    }
}
