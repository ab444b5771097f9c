/*
 * Turns a one-word command string from the server into an action. Most branches call the server
 * through the API client of the Foreground_Service given to the constructor, then parse the reply
 * and pass it to the message queue, the chat store, a preference file or an event channel.
 * processMessage is the single entry point and reads the API client, app state, queue and
 * JSON/time helper from that service on every call, so the service must be set up before a command
 * arrives. The HttpResult returned is the branch's server response, or a local result whose status
 * -100 marks an unrecognised command. JSON errors in the config and msg branches are logged and
 * not thrown.
 */
package app.ui;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.StatusStore;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * Dispatches commands received from the server to the matching download or update action.
 */
public final class MessageProcessor {

    /**
     * Source of the API client, app state, queue and helpers used by every branch; when it is
     * null, processMessage returns the -100 default at once.
     */
    public final Foreground_Service service;

    public MessageProcessor(Foreground_Service service) {
        this.service = service;
    }

    /**
     * Matches messageData exactly and case-sensitively against the switch labels. Branches that
     * call the server return that call's result, so its status code and response map reach the
     * caller unchanged unless the branch rewrites them.
     */
    public final ActivationHelper.HttpResult processMessage(final String messageData) {
        final ActivationHelper.HttpResult result = new ActivationHelper.HttpResult();
        // This -100 result is returned for any unmatched command and by the account_update branch;
        // only the device update branch overwrites it with 200.
        result.statusCode = -100;
        result.message = "(processMessageDataInternal): command not recognized";

        // A switch on a null String throws NullPointerException, so null must be caught here. An
        // empty string would match no case anyway but is given its own message.
        if ((service == null) || (messageData == null) || messageData.isEmpty()) {
            result.message = "(processMessageDataInternal): (!addToQueue && service == null) || message == null || message.isEmpty()";
            return result;
        }

        final MessageQueue rqQueue = MessageQueue.InstanceHolder.instance;

        switch (messageData) {
            case "config": {
                // The request path ends with this installation's id, so the server answers for
                // this device only.
                String cmd = "download/configs/".concat(InstallationId.getInstallationId());
                final ActivationHelper.HttpResult connResult = service.apiClient.sendRequest(service, service.appState, cmd, "configuration_GET");

                // Without a 200 status and a response map nothing is parsed or queued, and the raw
                // server result goes back to the caller.
                if ((connResult.statusCode == 200) && (connResult.respDataMap != null)) {
                    final MessageQueue mainQueue = service.configLoader;
                    final JsonHelper atraxAppHelper = service.timeUtil;

                    final String userLogin = service.appState.getStandbyDriver().login;

                    // The response body is read from the map under RECEIVED_DATA as a String.
                    final String configData = (String) connResult.respDataMap.get("RECEIVED_DATA");
                    if ((configData != null) && (!configData.isEmpty())) {
                        // Log prefix that is changed before the payload is built, so the catch
                        // block reports whether parsing the reply or building the payload failed.
                        String methodName = "(parseSSEConfigResponse:JSONObject parse) ";
                        String jsonDataString;
                        try {
                            JSONObject jsonObject = new JSONObject(
                                    configData
                            );

                            // getJSONArray throws JSONException when "ids" is missing or not an
                            // array; that is caught below and connResult is returned without
                            // queuing anything.
                            JSONArray jsonItemsIDs = jsonObject.getJSONArray("ids");
                            if (jsonItemsIDs.length() == 0) {
                                LogFiles.logMessage("(parseSSEConfigResponse:ids table empty) ", null);
                                return connResult;
                            }

                            // Only the first id is used. For a reply like {"ids":["a","b"]} the
                            // queued item refers to "a" and "b" is ignored.
                            String configID = jsonItemsIDs.getString(0);
                            if (configID.isEmpty()) {
                                LogFiles.logMessage("(parseSSEConfigResponse:id isEmpty) ", null);
                                return connResult;
                            }

                            methodName = "(parseSSEConfigResponse:JSONObject parse: attachemnt data error) ";
                            // Builds
                            // {"data":{"fileId":id,"fileName":"configFile.cfg","transferName":"configMain","storeFileToDisk":false},"type":"configMain"}
                            // as the queued payload.
                            JSONObject jsonAttachmentData = new JSONObject();
                            jsonAttachmentData.put("fileId", configID);
                            jsonAttachmentData.put("fileName", "configFile.cfg");
                            jsonAttachmentData.put("transferName", "configMain");
                            jsonAttachmentData.put("storeFileToDisk", false);
                            JSONObject jsonData = new JSONObject()
                                    .put("data", jsonAttachmentData);
                            jsonData.put("type", "configMain");
                            jsonDataString = jsonData.toString();
                        } catch (JSONException e) {
                            LogFiles.logMessage(methodName, e);
                            return connResult;
                        }

                        // Queue item for the config download; the same constructor argument and
                        // storeQueueToDisk flag are used for fileInfo items in the msg branch.
                        final MessageQueue.QueueItem item = new MessageQueue.QueueItem(5);
                        item.fileType = "configMain";
                        item.data = jsonDataString;
                        item.timestamp = atraxAppHelper.toServerTime(System.currentTimeMillis());
                        item.storeQueueToDisk = true;
                        item.userLogin = userLogin;

                        mainQueue.addToQueue(item);
                    }
                }
                // The server result is returned whether or not an item was queued, so a 200 here
                // does not mean a config transfer was scheduled.
                return connResult;
            }
            case "transport_order":  {
                // On success the reply body is handed to OrderSyncHandler together with the
                // standby driver's login and ordersEnabled permission, plus a ResultForwarder
                // around this processor. The return value is still only the HTTP result.
                final ActivationHelper.HttpResult connResult = service.apiClient.sendRequest(service, service.appState, "transport-order/task", "readOrders_GET");

                if ((connResult.statusCode == 200) && (connResult.respDataMap != null)) {
                    OrderSyncHandler servicesLoader = new OrderSyncHandler();
                    servicesLoader.updateOrders(service, service.timeUtil, service.appState.getStandbyDriver().login, service.appState.getStandbyDriver().permissions.ordersEnabled, (String) connResult.respDataMap.get("RECEIVED_DATA"), new ResultForwarder(this));
                }
                return connResult;
            }
            case "msg":  {
                final ActivationHelper apiClient = service.apiClient;
                final ServerConfig appState = service.appState;
                // Unlike the other branches, this request is made through executeCallable with an
                // ApiCallTask rather than sendRequest.
                final ActivationHelper.HttpResult connResults = apiClient.executeCallable(service, new ApiCallTask(apiClient, service, appState, 1));

                // Only the status code is checked before the response map is read.
                if ((connResults.statusCode == 200)) {
                    final AppSettings user = service.appState.getStandbyDriver();
                    final MessageQueue mainQueue = service.configLoader;
                    final JsonHelper atraxAppHelper = service.timeUtil;
                    String stringData = (String) connResults.respDataMap.get("RECEIVED_DATA");

                    if ((stringData != null) && !stringData.isEmpty()) {
                        JSONArray jsonArrayList = null;
                        try {
                            // If the body is not a JSON array, jsonArrayList stays null, the block
                            // below is skipped, and no notification or broadcast is sent.
                            jsonArrayList = new JSONArray(stringData);
                        } catch (JSONException e) {
                            LogFiles.logMessage("(parseSSEOnMessageResponse:JSONArray parse) ", e);
                        }
                        // An empty array likewise skips notifications and the update broadcast.
                        if ((jsonArrayList != null) && (jsonArrayList.length() != 0)) {
                            List<ChatMessageItem> messages = new ArrayList<>();

                            List<Message2> databaseCommands = new ArrayList<>();

                            boolean newMessages = false;
                            // Each element is handled on its own. A JSONException for one element
                            // is logged by the catch inside the loop and processing goes on with
                            // the next.
                            for (int i = 0; i < jsonArrayList.length(); i++) {
                                // A fresh entry for each element; it reaches databaseCommands, and
                                // so the notifications, only when the chat insert succeeds.
                                Message2 dbItem = new Message2();

                                String type;
                                try {
                                    final JSONObject jsonObject = jsonArrayList.getJSONObject(i);

                                    type = atraxAppHelper.getStringOrEmpty(jsonObject, "type");

                                    // "message" and "uta" share one path, "confirmation" has its
                                    // own and "fileInfo" is queued. Any other type is ignored, and
                                    // all of them are skipped when messagesEnabled is false.
                                    boolean messageValid = "message".equals(type) || "uta".equals(type);
                                    boolean confirmationValid = "confirmation".equals(type);

                                    if (messageValid && user.permissions.messagesEnabled) {
                                        String senderId = atraxAppHelper.getStringOrDefault(jsonObject, "senderId", null);
                                        String recipientId = atraxAppHelper.getStringOrDefault(jsonObject, "recipientId", null);
                                        dbItem.id = atraxAppHelper.getStringOrEmpty(jsonObject, "id");
                                        // The "time" field is converted from seconds to
                                        // milliseconds: 90 becomes 90000, and a missing field
                                        // gives 0.
                                        long messageTime = atraxAppHelper.getLongOrZero(jsonObject, "time") * 1000L;
                                        // "uta" entries are stored with their own message kind
                                        int messageKind = "uta".equals(type) ? 5 : 0;
                                        long serverTime = atraxAppHelper.toServerTime(System.currentTimeMillis());
                                        Long messageTimeBoxed = messageTime;
                                        String sender = atraxAppHelper.getStringOrEmpty(jsonObject, "sender");
                                        String data = atraxAppHelper.getStringOrEmpty(jsonObject, "data");
                                        String entryId = dbItem.id;
                                        Integer unread = 1;

                                        // insertChatMessage reports whether a row was stored. Only
                                        // a true result adds the item to messages and
                                        // databaseCommands and sets newMessages.
                                        boolean inserted = atraxAppHelper.insertChatMessage(service, serverTime, messageTimeBoxed, sender, senderId, recipientId, 0, messageKind, data, null, null, 0, null, entryId, unread, atraxAppHelper.getStringOrDefault(jsonObject, "language", null));
                                        if (inserted) {
                                            messages.add(new ChatMessageItem(messageTime, senderId, recipientId, dbItem.id));
                                            dbItem.received = true;
                                            newMessages = true;
                                            // Every notified entry carries the same localized "new
                                            // message" text rather than the message body.
                                            dbItem.msg = service.getString(R.string.newMessage);
                                            databaseCommands.add(dbItem);
                                        }

                                        continue;
                                    }
                                    if (confirmationValid && user.permissions.messagesEnabled) {
                                        String senderId = atraxAppHelper.getStringOrDefault(jsonObject, "senderId", null);
                                        String recipientId = atraxAppHelper.getStringOrDefault(jsonObject, "recipientId", null);
                                        dbItem.id = atraxAppHelper.getStringOrEmpty(jsonObject, "id");
                                        long messageTime = atraxAppHelper.getLongOrZero(jsonObject, "time") * 1000L;
                                        String data = atraxAppHelper.getStringOrEmpty(jsonObject, "data");
                                        // A confirmation with an empty data field is skipped,
                                        // and processing moves on to the next item.
                                        if (data.isEmpty()) {
                                            continue;
                                        }
                                        // The data string is parsed a second time as a JSON object
                                        // to read orderNo. If data is not a JSON object, the
                                        // JSONException is caught in the loop and this element is
                                        // dropped.
                                        String orderNo = atraxAppHelper.getStringOrEmpty(new JSONObject(atraxAppHelper.getStringOrEmpty(jsonObject, "data")), "orderNo");

                                        // Stored with kind 4, with orderNo where the message path
                                        // passes its text and the raw data string in a later
                                        // argument.
                                        if (atraxAppHelper.insertChatMessage(service, atraxAppHelper.toServerTime(System.currentTimeMillis()), messageTime, atraxAppHelper.getStringOrEmpty(jsonObject, "sender"), senderId, recipientId, 0, 4, orderNo, null, data, 0, null, dbItem.id, 1, null)) {
                                            messages.add(new ChatMessageItem(messageTime, senderId, recipientId, dbItem.id));
                                            dbItem.received = true;
                                            dbItem.msg = service.getString(R.string.newMessage);
                                            databaseCommands.add(dbItem);
                                            newMessages = true;
                                        }

                                        continue;
                                    }
                                    // fileInfo entries are not written to the chat store and never
                                    // set newMessages. The whole JSON object is queued instead,
                                    // with deleteAttachmentFromDisk cleared.
                                    if ("fileInfo".equals(type) && user.permissions.messagesEnabled) {
                                        final MessageQueue.QueueItem item = new MessageQueue.QueueItem(5);
                                        item.fileType = type;
                                        item.data = jsonObject.toString();
                                        item.timestamp = atraxAppHelper.toServerTime(System.currentTimeMillis());
                                        item.deleteAttachmentFromDisk = false;
                                        item.storeQueueToDisk = true;
                                        item.userLogin = user.login;

                                        mainQueue.addToQueue(item);
                                    }
                                }
                                catch (JSONException e) {
                                    LogFiles.logMessage("(parseSSEOnMessageResponse:JSONObject parse) ", e);
                                }
                            }

                            // One notification per inserted message; Main_Activity opens the
                            // messages screen for "messageChat".
                            new ServiceNotifications(service).showMessageNotifications(databaseCommands, "messageChat");
                            // Sent once for every non-empty array, carrying false when nothing new
                            // was inserted.
                            service.sendUpdateBroadcast(newMessages, null);
                            return connResults;
                        }
                    }
                }
                return connResults;
            }

            case "mobile_device_update":  {
                // The update runs on a new thread, so this returns 200 at once; the outcome of the
                // update never reaches the result.
                new Thread(new DeviceUpdateTask(service, service.appState, 3)).start();

                result.statusCode = 200;
                result.message = "";

                break;
            }
            case "mobile_device_update_status":
            {
                String statusCmd = "transport-order/deviceSettings/".concat(InstallationId.getInstallationId());
                // Statuses are fetched from a device-specific path built from the installation id.
                final ActivationHelper.HttpResult connResults = service.apiClient.sendRequest(service, service.appState, statusCmd, "transport_status_GET");

                boolean statusOK = true;
                String errorMessage = "";
                // A non-200 status, a missing map or an empty map all become status -16 with a
                // localized error message, and the stored statuses and flags are left untouched.
                if ((connResults.statusCode != 200) || (connResults.respDataMap == null) || (connResults.respDataMap.isEmpty())) {
                    LogFiles.logMessage("(getStatusesFromServer) connResult.error != OkHttp_helper.HTTP_REP__OK || connResult.respDataMap == null || connResult.respDataMap.isEmpty()", null);
                    connResults.statusCode = -16;
                    errorMessage = service.getString(R.string.errorDownloadingStatusesDefinition);
                    statusOK = false;
                }
                else
                {
                    connResults.statusCode = 200;
                }
                // On success this clears whatever message the client set, so callers see an empty
                // message with status 200.
                connResults.message = errorMessage;

                if(statusOK)
                {
                    String strStatusesToSave = (String) connResults.respDataMap.get("RECEIVED_DATA");
                    // The body must be longer than two characters. A reply of "[]" or "{}" has
                    // length 2 and only clears the statusesV2Readed flag.
                    if ((strStatusesToSave != null) && (strStatusesToSave.length() > 2)) {
                        final ConfigStore loader = ConfigStore.InstanceHolder.INSTANCE;
                        // The file is written only when the statuses directory exists or can be made, but the
                        // read flag and its timestamp are set either way.
                        if (loader.createDirectory(StatusStore.getStatusesDirPath())) {
                            loader.saveFile_String(StatusStore.getStatusesFilePath(),
                                    strStatusesToSave);
                        }

                        service.timeUtil.saveBoolPref(service, "common_cfg", "statusesV2Readed", true);
                        // The flag's timestamp is stored in server time via the same helper used
                        // for queue items.
                        service.timeUtil.saveLongPref(service, "common_cfg", "statusesV2ReadedTS", service.timeUtil.toServerTime(System.currentTimeMillis()));
                    }
                    else
                    {
                        service.timeUtil.saveBoolPref(service, "common_cfg", "statusesV2Readed", false);
                    }
                }
                return connResults;
            }
            case "mobile_device_acceptance_report_update": {
                final AcceptanceProtocolLoader reportSender = new AcceptanceProtocolLoader();
                final ActivationHelper.HttpResult connResult = reportSender.loadAcceptanceProtocol(service, service.appState);

                // Only a 200 from the protocol load dispatches the change intent on the dialog
                // channel; any other status is returned without an event.
                if (connResult.statusCode == 200) {
                    Intent intent = new Intent("ACTION_SHOW_PROTOCOL_DEF_CHANGED");
                    AppEvents.getInstance().getChannel("CHANNEL_DIALOG_MESSAGES").dispatchValue(new SingleUseValue(intent));
                }

                return connResult;
            }
            case "account_update": {
                // No server call is made here. The intent is dispatched and the local result is
                // returned as it was set at the start.
                Intent intent = new Intent("PARAM_ACTION_ACCOUNT_UPDATE_VALUE");
                AppEvents.getInstance().getChannel("CHANNEL_DIALOG_MESSAGES").dispatchValue(new SingleUseValue(intent));

                return result;
            }
            // Unknown commands break out of the switch and return the -100 "command not
            // recognized" result.
            default:{
                break;
            }
        }

        return result;
    }
}
