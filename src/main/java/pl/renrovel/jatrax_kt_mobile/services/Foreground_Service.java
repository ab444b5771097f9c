package pl.renrovel.jatrax_kt_mobile.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import app.ui.ActivationHelper;
import app.ui.AppHelper;
import app.ui.ConfigStore;
import app.ui.DeviceRegistry;
import app.ui.FeedbackPlayer;
import app.ui.FileUtils;
import app.ui.InstallationId;
import app.ui.LocationProvidersReceiver;
import app.ui.LocationTracker;
import app.ui.LogFiles;
import app.ui.MessageQueue;
import app.ui.Notifier;
import app.ui.ProgressHolder;
import app.ui.ServerConfig;
import app.ui.StringUtils;
import app.ui.UpdateListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class Foreground_Service  extends Service {

    public final class LocalBinder extends Binder {
    }

    public static final String WAKE_UP_FLAG_KEY = "pl.renrovel.atrax_kt_mobile".concat("_wakeUpFlag");

    public long syncTime;
    public ExecutorService syncExecutor;
    public Future<?> syncFuture;
    public volatile boolean syncRunning;

    public long refreshTime;
    public ExecutorService refreshExecutor;
    public Future<?> refreshFuture;
    public boolean refreshing;

    public long sendTime;
    public ExecutorService sendExecutor;
    public Future<?> sendFuture;
    public volatile boolean sendRunning;

    public long batchTime;
    public ExecutorService batchExecutor;
    public Future<?> batchFuture;
    public volatile boolean batchRunning;

    public volatile boolean isStopped;

    public long mainTaskTime;
    public UpdateListener updateListener;
    public LocationTracker locationManager;
    public DeviceRegistry deviceRegistry;
    public ProgressHolder progressHolder;
    public ServerConfig serverConfig;
    public Notifier notifier;
    public ConfigStore.Reader configReader;
    public ConfigStore.Writer configWriter;
    public FeedbackPlayer feedbackPlayer;
    public LocationProvidersReceiver locationReceiver;
    public Thread workerThread;
    public ExecutorService mainExecutor;
    public Future<?> mainFuture;
    public Foreground_Service serviceContext;

    public long workTime;
    public ExecutorService workExecutor;
    public Future<?> workFuture;
    public volatile boolean workRunning;

    public boolean started;

    final public AtomicLong counter = new AtomicLong();
    public final LocalBinder binder = new LocalBinder();
    public final Handler handler = new Handler();
    public ActivationHelper apiClient = ActivationHelper.getInstance();
    public AppHelper timeUtil = AppHelper.InstanceHolder.INSTANCE;
    public MessageQueue configLoader = MessageQueue.getInstance();

    /**
     * GET on firebase/unregister, identified by the installation id and client type KT4_ANDROID.
     */
    public static ActivationHelper.HttpResult createUnregisterRequest(Foreground_Service unregistrationHandler, ServerConfig localParams) {
        return unregistrationHandler.apiClient.buildRequest(unregistrationHandler.serviceContext, localParams,
                StringUtils.newStringBuilder("firebase/unregister")
                        .append(String.format("?deviceId=%s&clientType=KT4_ANDROID",
                                InstallationId.getInstallationId())).toString(),
                "queueSendFCMUnregister_GET");
    }

    /**
     * Builds one ping (id, time, battery, optional position) and appends it to the bulk queue,
     * persisting that queue under the standby driver's login.
     */
    public static void createPingPacket(Foreground_Service sendDataHelper, ServerConfig localParams, boolean forceSend) {
        Location location = (Location) null;
        JSONObject jsonObject = new JSONObject();
        long dtTime = 0l;
        try {
            String reg = InstallationId.getInstallationId();
            // Without an installation id nothing is queued.
            if (reg == null || reg.isEmpty()) {
                return;
            }

            jsonObject.put("id", reg);

            long dt = sendDataHelper.timeUtil.toServerTime(System.currentTimeMillis()) / 1000L;
            jsonObject.put("dt", dt);

            // Passing a null receiver registers nothing and only returns the last sticky battery
            // broadcast, which may be null.
            Intent batteryStatus = sendDataHelper.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Are we charging / charged?
            int status = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) : BatteryManager.BATTERY_STATUS_UNKNOWN;

            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
            // Worked example: level 57 on scale 100 gives 0.57, sent as 57. When no battery intent
            // arrives, both values stay -1 and the ratio comes out as 1.0.
            float batteryPct = level / (float) scale;

            jsonObject.put("batteryLevel", (int) (batteryPct * 100));
            jsonObject.put("batteryStatus", status);


            // Without a fresh fix, or with location disabled for the standby driver, the packet is
            // queued only when forceSend is set, and then it has no coordinates.
            if (localParams.getStandbyDriver().permissions.locationEnabled ) {
                if (sendDataHelper.locationManager != null &&
                        sendDataHelper.locationManager.isNewLocationAvailable() &&
                        sendDataHelper.locationManager.getBestLocation() != null) {
                    location = sendDataHelper.locationManager.getBestLocation();
                    // "mocked" is added only when true, never as false.
                    if (location.isFromMockProvider())
                        jsonObject.put("mocked", true);
                } else {
                    if (!forceSend)
                        return;
                }
            } else {
                if (!forceSend)
                    return;
            }

            if(location!=null) {
                // Coordinates are rounded to five decimals, e.g. 21.0122287 becomes 2101222.87,
                // then 2101223, then 21.01223.
                long lonRounded = Math.round(location.getLongitude() * 100000.0);
                jsonObject.put("x", lonRounded / 100000.0);
                long latRounded = Math.round(location.getLatitude() * 100000.0);
                jsonObject.put("y", latRounded / 100000.0);

                jsonObject.put("acc", location.getAccuracy());

                // Replaces the earlier "dt" (current time) with the fix time, also in server-clock
                // seconds.
                dtTime = sendDataHelper.timeUtil.toServerTime(location.getTime()) / 1000L;
                jsonObject.put("dt", dtTime);

                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                float accuracy = location.getAccuracy();
                String provider = location.getProvider();

            }
        }catch (JSONException var22) {
            // A JSON failure while building means nothing is queued.
            LogFiles.logMessage("(createPingPacket:JSONObject parse) ",var22);
            return;
        }

        try {
            // The lock keeps the append and the file write together, so the saved queueBulk.json
            // always holds the whole queue, including this packet.
            synchronized(sendDataHelper.configLoader.getBulkHolder()) {
                sendDataHelper.configLoader.getBulkHolder().getItems().put(jsonObject);
                FileUtils.InstanceHolder.INSTANCE.saveTextFile(LogFiles.internalDir + AtraxKT.SEPARATOR +"usr_data"+ AtraxKT.SEPARATOR + localParams.getStandbyDriver().login + AtraxKT.SEPARATOR +"queueBulk.json", sendDataHelper.configLoader.getBulkHolder().getItems().toString());
            }

        } catch (JSONException var14) {
            LogFiles.logMessage("(createPingPacket:JSONObject parse) ",var14);
        }

    }



}
