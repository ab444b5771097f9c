package pl.renrovel.jatrax_kt_mobile.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import app.ui.ActivationHelper;
import app.ui.AppEvents;
import app.ui.BroadcastRegistry;
import app.ui.InstallationId;
import app.ui.LocationTracker;
import app.ui.LogFiles;
import app.ui.MessageQueue;
import app.ui.ServerConfig;
import app.ui.ServiceCallTask;
import app.ui.ServiceTask;
import app.ui.SingleUseValue;
import app.ui.UpdateHelper;
import app.ui.UpdateListener;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class Foreground_Service extends Service {
    public static final String WAKE_UP_FLAG_KEY = "pl.renrovel.atrax_kt_mobile".concat("_wakeUpFlag");


    public Foreground_Service serviceContext;
    public ActivationHelper apiClient = ActivationHelper.getInstance();
    public MessageQueue configLoader = MessageQueue.getInstance();
    public LocationTracker locationManager;
    public UpdateListener responseData;

    // Ping stuff
    public volatile boolean pingRunning;
    public long pingInterval;
    public long lastRequestTime;
    public long lastReceivedTime;
    public long lastUpdateTime;

    public long lastPollTime;

    public final Handler handler = new Handler();

    /**
     * Fetches this device's parameters, then applies the ping interval and any version
     * instruction. A non-200 status, missing data or empty data leaves all settings unchanged.
     */
    public static void fetchDeviceParameters(Foreground_Service service, ServerConfig config) {
        // getDeviceParameters_GET
        ActivationHelper.HttpResult result = service.apiClient.request(service.serviceContext, config, "mobile/device/".concat(InstallationId.getInstallationId()), "getDeviceParameters_GET");
        if (result.statusCode == 200 && result.responseData != null) {
            String receivedData = (String) result.responseData.get("RECEIVED_DATA");
            if (receivedData != null && !receivedData.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(receivedData);
                    long millisecondsToRefund = service.timeUtil.parseLongField(jsonObject);
                    // Holds the raw server value for a moment, because the else branch below reads
                    // it back from this field.
                    service.pingInterval = millisecondsToRefund;
                    // the server sends seconds; -1 falls back to one minute
                    if (millisecondsToRefund == -1) {
                        millisecondsToRefund = 60000;
                    } else {
                        millisecondsToRefund = service.pingInterval * 1000;
                    }
                    // Always in milliseconds from here on: 30 becomes 30000, and -1 becomes 60000.
                    service.pingInterval = millisecondsToRefund;
                    if (service.locationManager != null) {
                        service.locationManager.setLocationInterval(millisecondsToRefund);
                    }
                    // The millisecond value is saved even when no location tracker exists.
                    service.timeUtil.saveLongSetting(service.serviceContext, "server_cfg", "pingInterval", service.pingInterval);

                    if (jsonObject.has("versionInformation")) {
                        final JSONObject device = jsonObject.getJSONObject("versionInformation");
                        final String when = service.timeUtil.getJsonString(device, "when", "");
                        // Only the exact string "NOW" sets this; a missing "when" reads as "" and
                        // gives false.
                        final boolean updatePrev = "NOW".equals(when);

                        int typePrev = UpdateHelper.getUpdateAppType();
                        final String type = service.timeUtil.getJsonString(device, "type", "");
                        int type1;
                        // Only this literal maps to type 1; any other or missing type maps to 0.
                        switch (type) {
                            case "WITH_SYGIC":
                                type1 = 1;
                                break;

                            default:
                                type1 = 0;
                                break;
                        }
                        boolean typeChanged = typePrev != type1;

                        boolean hasUpdate = service.timeUtil.getBoolSetting(service, "update_cfg", "updateReceivedPending", false);
                        boolean update = service.timeUtil.getJsonBoolean(device, "update", Boolean.FALSE);
                        boolean doUpdate = false;

                        String status;
                        // While an update is pending, the request is only logged. Nothing is
                        // saved, no window is shown and no update starts.
                        if (UpdateListener.isAppUpdatePending()) {
                            status = "(update request received but IGNORED. Cause AppUpdatingPending)";
                            typeChanged = false;
                        }
                        else {
                            status = "(update request received)";
                            // Starts an update only when the flag goes from false to true against
                            // the stored value, so a repeated true does not start it again.
                            if (hasUpdate != update && update) {
                                doUpdate = true;
                            }
                            service.timeUtil.saveIntSetting(service, "update_cfg", "updateAppType", type1);
                            service.timeUtil.saveBoolSetting(service, "update_cfg", "updateReceivedPending", update);
                        }

                        LogFiles.logInfo(String.format(Locale.US, "%s when = %s, actual = %s, typePrev = %d, type = %d, updatePrev = %b, update = %b", status, when, "2.3.2", typePrev, type1, hasUpdate, update), null);

                        // Only a change to type 1 opens the window, and it takes priority over
                        // starting an update.
                        if (typeChanged && type1 == 1) {
                            LogFiles.logInfo("(ACTION_SHOW_CHECK_UPDATE_WINDOW) noSygic > Sygic", null);
                            Intent intent2 = new Intent("ACTION_SHOW_CHECK_UPDATE_WINDOW");
                            AppEvents.getInstance().getChannel("CHANNEL_DIALOG_MESSAGES").post(new SingleUseValue(intent2));
                        } else if (doUpdate) {
                            UpdateListener.dispatchUpdate(service.responseData.handleUpdateRequest(service, config, updatePrev));
                        }
                    }
                } catch (JSONException e) {
                    LogFiles.logMessage( "(" + "getDeviceParameters_GET" + "JSONObject parse) ", e);
                }
            }
        }
    }

    public static void scheduleTachoUpdate(Foreground_Service service, MessageQueue.QueueItem dialogData, ServerConfig config) {
        // The delayed task gets this copy made before the request, not dialogData itself.
        MessageQueue.QueueItem dialogDataCopy = service.cloneData(dialogData);
        ActivationHelper.HttpResult result = service.apiClient.execute(service.serviceContext, new ServiceCallTask(service, dialogData, config, 3));
        // The follow-up runs 1.5 s later, and only when there was no auth error and the copy asks
        // for a message window.
        if (!service.handleAuthError(result) && dialogDataCopy != null && dialogDataCopy.updateMessageWindow) {
            service.handler.postDelayed(new ServiceTask(service, result, dialogDataCopy, 1), 1500);
        }
        // Runs on every path, including auth errors.
        service.onRefreshResult(dialogData, result.statusCode);
    }

    public static void broadcastTachoData(Foreground_Service service, ServerConfig serverPreferences, MessageQueue.QueueItem queueItem) {
        ActivationHelper.HttpResult result = service.apiClient.fetchTachoData(service.serviceContext, serverPreferences);
        // The item leaves the queue before the status is checked, so it is dropped even when the
        // fetch fails.
        service.configLoader.removeQueueItem(queueItem);
        if (result.statusCode == 200) {
            Intent intent = new Intent("ACTION_TACHO_GOT_DATA");
            BroadcastRegistry.getInstance(service.serviceContext).sendBroadcast(intent);
        } else {
            service.handleAuthError(result);
        }
    }

    public  final     class LocalBinder extends Binder {}

}
