/*
 * Turns a finished queue item into local data, branching on its fileType. A fileInfo item becomes
 * a stored chat message plus a Message2 entry in the caller's list. orderAttachment and
 * orderV2Attachment record the downloaded file path in ordersFiles or ordersFilesV2. configMain
 * passes the received text to ConfigHandler. The map carries the download results: message id,
 * file path, file size and received data.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;

public final class ChatTaskProcessor {
    public final Context context;

    public ChatTaskProcessor(final Context context) {
        this.context = context;
    }

    /**
     * Returns null for a null task, or when a checked value (map, message id, order id, file path)
     * is null or empty. Otherwise it returns the list of stored chat items.
     */
    public final List<ChatMessageItem> executeTask(final MessageQueue.QueueItem chatTask, final Map<String, Object> map, final List<Message2> list) {
        if (chatTask == null) {
            return null;
        }
        final ArrayList<ChatMessageItem> items = new ArrayList<ChatMessageItem>();
        if ("fileInfo".equals(chatTask.fileType)) {
            if (map == null) {
                return null;
            }
            try {
                final JsonHelper instance = JsonHelper.InstanceHolder.instance;
                // The task's data is JSON whose "data" field is itself a JSON string, so it is
                // parsed twice. A parse error at either level is caught below and leaves the list
                // empty.
                final JSONObject oDataJson = new JSONObject(chatTask.data);
                final String data = instance.getStringOrEmpty(oDataJson, "data");
                final JSONObject dataJson = new JSONObject(data);
                final String transferName = instance.getStringOrEmpty(dataJson, "transferName");
                int transferIndex;
                // The hash test is only a quick check before equals. Index 0 results solely from
                // the exact transfer name "Route".
                if (transferName != null && transferName.hashCode() == 79151657 && transferName.equals("Route")) {
                    transferIndex = 0;
                }
                else {
                    transferIndex = -1;
                }
                int messageType;
                // Route transfers are stored with messageType 2; every other file transfer is
                // stored with 1.
                if (transferIndex == 0) {
                    messageType = 2;
                }
                else {
                    messageType = 1;
                }
                final String senderId = instance.getStringOrDefault(oDataJson, "senderId", null);
                final String recipientId = instance.getStringOrDefault(oDataJson, "recipientId", null);
                // The JSON time is in seconds and is converted to milliseconds, e.g. 1700 becomes
                // 1700000. A missing time gives 0.
                final long time = instance.getLongOrZero(oDataJson, "time") * 1000L;
                final String messageId = (String)map.get("messageId");
                if (messageId == null) {
                    return null;
                }
                if (messageId.isEmpty()) {
                    return null;
                }
                final long serverTime = instance.toServerTime(System.currentTimeMillis());
                final String sender = instance.getStringOrEmpty(oDataJson, "sender");
                // The map must hold a Long under fileSize, because the cast unboxes it. A missing
                // entry throws NullPointerException, which this catch does not handle.
                final long fileSize = (long)map.get("fileSize");
                // The chat item and the list message are only added when the insert reports
                // success.
                if (instance.insertChatMessage(this.context, serverTime, time, sender, senderId, recipientId, 0, messageType, null, (String)map.get("fileNameWithPath"), null, 0, fileSize, messageId, 1, null
)) {
                    items.add(new ChatMessageItem(time, senderId, recipientId, messageId));
                    final Message2 message = new Message2();
                    message.received = true;
                    message.msg = this.context.getString(R.string.newMessage);
                    message.id = (String)map.get("messageId");
                    // The caller's list must be non-null here. It gains one received message with
                    // the newMessage text per stored file message.
                    list.add(message);
                }
            }
            catch (JSONException ex) {
                LogFiles.logMessage("(executeTask:JSONObject parse) ", ex);
            }
        }
        else if ("orderAttachment".equals(chatTask.fileType)) {
            if (map == null) {
                return null;
            }
            final String filePath = (String)map.get("fileNameWithPath");
            final String orderId = chatTask.orderId;
            if (orderId == null) {
                return null;
            }
            if (orderId.isEmpty()) {
                return null;
            }
            if (filePath == null) {
                return null;
            }
            if (filePath.isEmpty()) {
                return null;
            }
            final ContentValues values = new ContentValues();
            values.put("order_id", chatTask.orderId);
            values.put("file_id", chatTask.fileId);
            values.put("media_url", filePath);
            // Files whose name maps to a known content type go to CameraHelper.scanMediaFile
            // before the row is inserted.
            if (URLConnection.guessContentTypeFromName(filePath) != null) {
                CameraHelper.scanMediaFile(this.context, filePath);
            }
            DatabaseHelper.InstanceHolder.instance.insert("ordersFiles", values);
        }
        else if ("configMain".equals(chatTask.fileType)) {
            // The received config text is applied directly, and nothing is added to the returned
            // list.
            new ConfigHandler(this.context).applyConfig((String)map.get("RECEIVED_DATA"));
        }
        else if ("orderV2Attachment".equals(chatTask.fileType)) {
            if (map == null) {
                return null;
            }
            final String filePath = (String)map.get("fileNameWithPath");
            final String orderId = chatTask.orderId;
            if (orderId == null) {
                return null;
            }
            if (orderId.isEmpty()) {
                return null;
            }
            if (filePath == null) {
                return null;
            }
            if (filePath.isEmpty()) {
                return null;
            }
            final ContentValues values = new ContentValues();
            values.put("order_id", chatTask.orderId);
            values.put("file_id", chatTask.fileId);
            values.put("media_url", filePath);
            if (URLConnection.guessContentTypeFromName(filePath) != null) {
                CameraHelper.scanMediaFile(this.context, filePath);
            }
            DatabaseHelper.InstanceHolder.instance.insert("ordersFilesV2", values);
        }
        // The list is empty for every branch except a successful fileInfo insert, and also for an
        // unrecognised fileType.
        return items;
    }
}
