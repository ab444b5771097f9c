/*
 * Records an uploaded file's id inside a pending message held in the secondary queue of a
 * MessageQueue. injectFileId parses the callback data, finds the queued item whose local file name
 * equals its "queueFile", and reads that item's stored JSON file. It then writes the id as a
 * sender or recipient "signatureId", or appends it as an attachment to the message or to a group
 * element. It counts down "files" and saves both the in-memory item data and the file.
 * addAttachment builds the attachment entry.
 */
package app.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class FileIdInjector {

    /**
     * Returns without changes if the callback data is not valid JSON, "queueFile" is empty, no
     * queued item matches, the file is empty, or the stored JSON is malformed.
     */
    public final void injectFileId(MessageQueue q, MessageQueue.QueueItem item, String fileId) {
        JSONObject jsonData0;
        try {
            jsonData0 = new JSONObject(item.dataForCallback);
        } catch (JSONException e) {
            LogFiles.logMessage("(injectFileId:JSONObject parse) ", e);
            return;
        }
        JsonHelper jsonHelper = JsonHelper.InstanceHolder.instance;
        ConfigStore store = ConfigStore.InstanceHolder.INSTANCE;
        String queueFile = jsonHelper.getStringOrEmpty(jsonData0, "queueFile");
        if (queueFile.isEmpty()) return;

        // the queue stays locked while the stored item is rewritten
        synchronized (q.secondaryQueue) {
            MessageQueue.QueueItem foundItem = null;
            // The first item whose local file name matches is used.
            for (MessageQueue.QueueItem listItem : q.secondaryQueue) {
                if (listItem.localFileName.equals(queueFile)) {
                    foundItem = listItem;
                    break;
                }
            }
            if (foundItem == null) return;

            String queuePath = q.buildQueuePath(foundItem.userLogin)
                    .concat(AtraxKT.pathSeparator)
                    .concat(foundItem.localFileName);
            String content = store.readTextFromFile(queuePath);
            if (content.isEmpty()) return;
            JSONObject jsonList0;
            JSONObject jsonItem0;
            try {
                jsonList0 = new JSONObject(content);
                jsonItem0 = new JSONObject(foundItem.data);
            } catch (JSONException je) {
                LogFiles.logMessage("(injectFileId:JSONObject parse) ", je);
                return;
            }

            // "files" holds how many files are still awaited. For example, 2 becomes 1 and is
            // stored again, while 1 becomes 0 and the key is removed.
            int files = jsonHelper.getIntOrDefault(jsonItem0, "files", 0);
            try {
                Boolean b = Boolean.FALSE;
                boolean isOk;
                // "sender" is checked before "recipient". Only when neither flag is true is the
                // data treated as an attachment.
                if (jsonHelper.optBooleanOrDefault(jsonData0, "sender", b)) {

                    // json subtree for sender
                    files--;
                    JSONObject senderJson = null;
                    if (jsonItem0.has("sender") && !jsonItem0.isNull("sender"))
                        try { senderJson = jsonItem0.getJSONObject("sender"); } catch(JSONException e) { };
                    if (senderJson != null)
                        senderJson.put("signatureId", fileId);
                    isOk = AcceptanceProtocol.hasSignatureIds(jsonItem0);
                } else if (!jsonHelper.optBooleanOrDefault(jsonData0, "recipient", b)) {

                    // attachment of the message or of a group element
                    if (jsonData0.has("attachments")) {
                        files--;
                        addAttachment(fileId, jsonData0, jsonItem0);
                    } else if (jsonData0.has("groups")) {
                        // Finds the group whose "id" matches, then the element in its "elements"
                        // whose "id2" matches. If the lookup gives null, nothing is attached,
                        // although the counter still drops.
                        files--; DataCodec h = new DataCodec(5);
                        JSONObject it2 = h.findObjectByField(h.optJsonArray(
                                h.findObjectByField(h.optJsonArray(jsonItem0, "groups"), "id",
                                        jsonHelper.getStringOrEmpty(jsonData0, "id")), "elements"),
                                "id2", jsonHelper.getStringOrEmpty(jsonData0, "id2"));
                        if (it2 != null)
                            addAttachment(fileId, jsonData0, it2);
                    }
                    // The attachment paths never set isOk, so the directory is deleted there only
                    // when "ver" is 1 or 2.
                    isOk = false;

                } else {

                    // json subtree for recipient
                    files--;
                    JSONObject recipientJson = null;
                    if (jsonItem0.has("recipient") && !jsonItem0.isNull("recipient"))
                        try { recipientJson = jsonItem0.getJSONObject("recipient"); } catch(JSONException e) { };
                    if (recipientJson != null)
                        recipientJson.put("signatureId", fileId);
                    isOk = AcceptanceProtocol.hasSignatureIds(jsonItem0);

                }

                // delete temp-signature-directory, if json finalized
                int ver = jsonHelper.getIntOrDefault(jsonItem0, "ver", 0);
                // With "ver" 1 or 2 the directory is deleted whatever isOk is.
                if (ver == 1 || ver == 2 || isOk)
                    store.deleteRecursively(jsonHelper.getStringOrEmpty(jsonData0, "signatureDirectory"));

                // update item and queue-list
                if (files > 0)
                    jsonItem0.put("files", files);
                else {
                    // Once the count reaches zero or below, the item no longer waits for files,
                    // both in memory and in the saved list.
                    jsonItem0.remove("files");
                    foundItem.skipWhenNotComplete = false;
                    jsonList0.put("skipWhenNotComplete", false);
                }
                // The assignment keeps foundItem.data the same as the "data" written to disk.
                jsonList0.put("data", foundItem.data = jsonItem0.toString());
                store.saveFile_String(queuePath, jsonList0.toString());
            } catch (JSONException je) {
                LogFiles.logMessage("(injectFileId:JSONObject put) ", je);
            }
        }
    }

    /**
     * If "attachments" is missing, null or not an array, it is replaced by a new empty array
     * before the entry is appended.
     */
    public final void addAttachment(String fileId, JSONObject jsonFileData, JSONObject jsonMessage) throws JSONException {
        JSONArray attachmentsJson = null;
        if (jsonMessage.has("attachments") && !jsonMessage.isNull("attachments"))
            try { attachmentsJson = jsonMessage.getJSONArray("attachments"); } catch(JSONException e) { };
        if (attachmentsJson == null)
            jsonMessage.put("attachments",
                    attachmentsJson = new JSONArray());
        JSONObject it2 = new JSONObject();
        it2.put("fileId", fileId);
        // isNull is true for a missing key as well as for JSON null, so either case stores "".
        it2.put("fileName", jsonFileData.isNull("fileName")? "" : jsonFileData.optString("fileName"));
        it2.put("transferName", jsonFileData.isNull("transferName")? "" : jsonFileData.optString("transferName"));
        attachmentsJson.put(it2);
    }

}
