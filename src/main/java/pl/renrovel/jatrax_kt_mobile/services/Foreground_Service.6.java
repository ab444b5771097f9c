package pl.renrovel.jatrax_kt_mobile.services;

import android.app.Service;
import android.os.Binder;
import app.ApiClient;
import app.ConfigStore;
import app.FileQueue;
import app.ui.LogFiles;
import app.ui.QueueSendTask;
import app.ui.ServiceCallable;
import app.SessionState;
import app.ui.StatusStore;
import app.ui.UpdateListener;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Foreground_Service extends Service {
    public static final String WAKE_UP_FLAG_KEY = "pl.renrovel.atrax_kt_mobile".concat("_wakeUpFlag");
    public ExecutorService executor;
    public ExecutorService ioExecutor;
    public long pingInterval;
    public volatile boolean isStopped;
    public long lastRequestTime;
    public volatile boolean pingRunning;
    public long lastUpdateTime;
    public UpdateListener responseData;
    public Foreground_Service serviceContext;
    public long lastPollTime;
    public boolean helper;
    public ApiClient apiClient = ApiClient.getInstance();
    public FileQueue configLoader = FileQueue.getInstance();

    public final class LocalBinder extends Binder {}

    /**
     * Runs a queued callback command, applies command-specific follow-up on a 200 response, then
     * always reports the result through handleAuthError and onRefreshResult.
     */
    public static void handleCallbackCommand(Foreground_Service service, SessionState session, FileQueue.QueueItem item) {
        ApiClient.ApiResult result = service.apiClient.execute(
                service.serviceContext,
                new QueueSendTask(service, item, session)
        );
        // Only the order-link and statusV2 start commands use the response payload; every other
        // command goes straight to the shared result handling below.
        if ("clbCmd_sendOrderLink".equals(item.callbackCmd)) {
            if (result.statusCode == 200) {
                Map payload = result.payload;
                if (payload != null) {
                    String receivedData = (String) payload.get("RECEIVED_DATA");
                    if (receivedData != null && !receivedData.isEmpty()) {
                        JSONObject entity;
                        try {
                            // A malformed attachments document is logged once and nothing from it
                            // is queued.
                            entity = new JSONObject(item.attachmentsJson);
                            if (entity.has("attachments")) {
                                JSONArray attachments = entity.getJSONArray("attachments");

                                // Queue every attachment of the order; a broken entry is logged and skipped
                                for (int index = 0; index < attachments.length(); ++index) {
                                    try {
                                        JSONObject attachment = attachments.getJSONObject(index);
                                        // Every attachment shares the parent's remoteTime (0 when
                                        // absent) and the server's RECEIVED_DATA, so all files of
                                        // one order carry the same received value.
                                        service.configLoader.enqueueAttachment(session,
                                                ConfigStore.InstanceHolder.INSTANCE.getFileCategory(service.jsonHelper.getString(attachment, "fileName")),
                                                service.jsonHelper.getLong(entity, "remoteTime", 0),
                                                service.jsonHelper.getString(attachment, "fileName"),
                                                service.jsonHelper.getString(attachment, "fileNameWPath"),
                                                service.jsonHelper.getBoolean(attachment, "fileModified", Boolean.FALSE),
                                                receivedData,
                                                "clbCmd_sendOrderLink"
                                        );
                                    } catch (JSONException attachmentError) {
                                        LogFiles.logMessage("(parseAttachments:CALLBACK_CMD__SEND_ORDER_LINK:JSONArray parse) ", attachmentError);
                                    }
                                }
                            }
                        } catch (JSONException parseError) {
                            LogFiles.logMessage("(parseAttachments:CALLBACK_CMD__SEND_ORDER_LINK:JSONObject parse) ", parseError);
                        }
                    }
                }
            }
        } else if ("clbCmd_statusV2SendStart".equals(item.callbackCmd) && result.statusCode == 200) {
            Map payload = result.payload;
            if (payload != null) {
                String receivedData = (String) payload.get("RECEIVED_DATA");
                if (receivedData != null && !receivedData.isEmpty()) {
                    StatusStore statusStore = new StatusStore();
                    // The waiting packet is found by the item's payload and timestamp together;
                    // both must match the stored one.
                    FileQueue.QueueItem waitingItem = statusStore.readWaitingPacket(item.payload, item.timestamp);
                    if (waitingItem != null) {
                        // The waiting copy is removed before re-queuing, with its payload replaced
                        // by the server's received data.
                        statusStore.deleteWaitingPacket(item.payload, item.timestamp);
                        waitingItem.payload = receivedData;
                        service.configLoader.addToQueue(waitingItem);
                    } else {
                        // With no waiting packet, the received data is kept as a saved status
                        // under this item's key.
                        statusStore.saveStatus(false, item.statusKey, item.payload, null, null, null, null, receivedData, null, null, null, null);
                    }
                }
            }
        }

        // Reached for every command and status code, including non-200 responses.
        service.handleAuthError(result);
        service.onRefreshResult(item, result.statusCode);
    }

    /**
     * Same send and result handling as handleCallbackCommand, with no payload follow-up.
     */
    public static void dispatchCallback(Foreground_Service service, SessionState session, FileQueue.QueueItem item) {
        ApiClient.ApiResult result = service.apiClient.execute(service.serviceContext, new ServiceCallable(service, item, session));
        service.handleAuthError(result);
        service.onRefreshResult(item, result.statusCode);
    }

    public static void flushPendingItems(Foreground_Service service, SessionState session) {
        // Unlocked length check only skips an empty holder; the real copy is taken under the lock.
        if (service.configLoader.getBulkHolder().getArray().length() != 0) {
            JSONArray pendingArray = new JSONArray();
            HashSet pendingSet = new HashSet<>();
            // Snapshot under the holder's lock so the upload runs outside it; nothing is removed
            // from the holder here.
            synchronized (service.configLoader.getBulkHolder()) {
                for (int index = 0; index < service.configLoader.getBulkHolder().getArray().length(); ++index) {
                    try {
                        JSONObject pendingItem = service.configLoader.getBulkHolder().getArray().getJSONObject(index);
                        pendingSet.add(pendingItem);
                        pendingArray.put(pendingItem);
                    } catch (JSONException ignored) {}
                }
            }
            if (!pendingSet.isEmpty() && pendingArray.length() != 0 && session != null) {
                // Checked after copying, so a stopped service discards the snapshot without
                // sending.
                if (service.isStopped) {
                    return;
                }
                ApiClient.ApiResult result = service.apiClient.execute(service.serviceContext, () -> service.apiClient.upload(service.serviceContext, pendingSet, pendingArray.toString(), session));
                service.handleAuthError(result);
            }
        }
    }

    public static ApiClient.ApiResult obtainCallbackBinder(Foreground_Service service, FileQueue.QueueItem item, SessionState session) {
        return service.apiClient.prepareCallback(service.serviceContext, item, session);
    }
}
