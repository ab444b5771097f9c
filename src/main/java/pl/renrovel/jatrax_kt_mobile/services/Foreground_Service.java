package pl.renrovel.jatrax_kt_mobile.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.StatusStore;
import app.ui.ActivationHelper;
import app.ui.AppEvents;
import app.ui.AppSettings;
import app.ui.ChatMessageItem;
import app.ui.ChatTaskProcessor;
import app.ui.ConfigStore;
import app.ui.DatabaseHelper;
import app.ui.DateSettingsDialogListener;
import app.ui.DeviceRegistry;
import app.ui.DeviceUpdateTask;
import app.ui.DialogHelper;
import app.ui.FeedbackPlayer;
import app.ui.FileIdInjector;
import app.ui.MessageQueue;
import app.ui.FileUploadCallable;
import app.ui.ForegroundServiceCallable;
import app.ui.InstallationId;
import app.ui.JsonHelper;
import app.ui.LocationProvidersReceiver;
import app.ui.LocationTracker;
import app.ui.LogFiles;
import app.ui.LoginRequestBuilder;
import app.ui.Message2;
import app.ui.MessageProcessor;
import app.ui.OverlayWidget;
import app.ui.ProgressHolder;
import app.ui.QueueSendTask;
import app.ui.ServerConfig;
import app.ui.ServiceCallTask;
import app.ui.ServiceCallable;
import app.ui.ServiceCommand;
import app.ui.ServiceNotifications;
import app.ui.ServiceTask;
import app.ui.ServiceTask2;
import app.ui.SingleUseValue;
import app.ui.SseChannel;
import app.ui.SseRegistrationTask;
import app.ui.StringUtils;
import app.ui.TachoData;
import app.ui.UpdateListener;
import app.ui.WidgetNotifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

/**
 * Foreground service of the application.
 */
public class Foreground_Service extends Service {

    /**
     * Returned by onBind so that clients bound in the same process can call getService and reach
     * this running instance directly.
     */
    public final class LocalBinder extends Binder {
        public Foreground_Service getService() {
            return Foreground_Service.this;
        }
    }

    /**
     * This evaluates to "pl.renrovel.atrax_kt_mobile_wakeUpFlag".
     */
    public static final String WAKE_UP_FLAG_KEY = "pl.renrovel.atrax_kt_mobile"
            .concat("_wakeUpFlag");
    /**
     * elapsedRealtime of the last ping-thread launch in runTicker. It is reset to 0 when the loop
     * starts, so the first ping is due as soon as pingInterval has passed since boot, which in
     * practice means on the first pass.
     */
    public long iLocationTimer;
    /**
     * Set just before a connection job (ServiceCommand mode 1) is submitted and cleared at the end
     * of startChannel. While it is set, the loop only reconnects through the 660-second timer, not
     * on every pass.
     */
    public volatile boolean locationRunning;
    /**
     * elapsedRealtime of the last connection attempt. Together with the 660000 ms check in
     * runTicker it forces a reconnect attempt at least every 11 minutes, even while sleeping.
     */
    public long iConnectTimer;
    /**
     * Single-thread executor for queue items of type 3. It is created lazily, recreated after
     * onDestroy shuts it down, and guarded by futureAddUser so only one such task runs.
     */
    public ExecutorService exAddUser;
    public Future<?> futureAddUser;
    /**
     * elapsedRealtime of the last 60-second settings check. markWarningShown also resets it, so
     * after the time-settings dialog closes a full minute passes before the check can show it
     * again.
     */
    public long iLoopTimer;
    /**
     * Single-thread executor for queue items of type 6. futureUser keeps a second one from being
     * submitted while the first still runs.
     */
    public ExecutorService exUser;
    public Future<?> futureUser;
    /**
     * Set by handleAuthError when the server rejects the credentials. While set, no new queue item
     * is started, flushPendingItems sends nothing and no further relogin notice is shown. Only
     * startSessionSync clears it.
     */
    public volatile boolean queueStopped;
    /**
     * Ping period in milliseconds. onCreate reads it from preferences (default 60000), and
     * fetchDeviceParameters updates and saves it. It also sets the location request interval and
     * the alarm delay when location is disabled.
     */
    public long pingInterval;
    /**
     * Runs DeviceUpdateTask mode 2. runTicker resubmits it on each networked pass once
     * bJobInProgress2 reports done, so these tasks run back to back about every 500 ms at most.
     */
    public ExecutorService exEx2;
    public Future<?> bJobInProgress2;
    /**
     * When set and a channel exists, the loop's connect step closes the channel instead of opening
     * a new one. startChannel also skips its 5000 ms pause while this is set.
     */
    public volatile boolean sleeping;
    /**
     * True from the moment the time-settings dialog is shown until markWarningShown runs from one
     * of its buttons. This keeps the 60-second check from stacking further dialogs.
     */
    public volatile boolean bSettingsInProgress;
    public long lastCheckTime;
    /**
     * Update poller created in onCreate. runTicker asks isReady before each check and onDestroy
     * releases it; fetchDeviceParameters also uses it to start an update.
     */
    public UpdateListener responseData;
    /**
     * Created lazily by startLocationTracking and left null when location is disabled or GPS or
     * the services check fails. createPingPacket and fetchDeviceParameters test it for null before
     * use.
     */
    public LocationTracker locationManager;
    /**
     * This service's own clone of AtraxKT.serverConfig, made by copyUserData. It stays null until
     * the first successful copy, which onDestroy and startSessionSync guard against.
     */
    public ServerConfig appState;
    // SSE connection
    public SseChannel notifier;
    /**
     * The ping thread. runTicker starts a new one only when this one has finished, so the loop
     * never runs two pings at once; startPingWorker replaces it without that check.
     */
    public Thread threadWP;
    /**
     * Single-thread executor for the connection job. bJobInProgress is its last future, and a new
     * job is submitted only after that future is done.
     */
    public ExecutorService exEx;
    public Future<?> bJobInProgress;
    /**
     * Set to this at the very start of onCreate. It is the Context used for requests, broadcasts
     * and alarms, so cancelAlarm and every helper depend on it being assigned first.
     */
    public Foreground_Service serviceContext;
    /**
     * elapsedRealtime of the last update check, limiting runTicker to one check every 5000 ms.
     */
    public long iUpdateTimer;
    /**
     * Single-thread executor for queue items of type 5, guarded by futureDriverAction.
     */
    public ExecutorService exDriverAction;
    public Future<?> futureDriverAction;
    /**
     * It is also the run condition of runTicker and of its queue scans. onDestroy and
     * shutdownService clear it, so the loop exits at its next check.
     */
    public volatile boolean mRunning; // when true we dont want to execute again
    public boolean mStarted;

    public DeviceRegistry deviceRegistry;
    /**
     * Broadcast receiver registered in onCreate for incoming SMS broadcasts and unregistered in
     * onDestroy.
     */
    public ProgressHolder progressHolder;
    /**
     * Provider-change receiver. It is registered only when the standby driver has location
     * enabled, and onDestroy unregisters it under the same condition.
     */
    public LocationProvidersReceiver locationReceiver;
    public FeedbackPlayer soundEffectsPlayer;
    /**
     * Loaded in onCreate from the "msgsOrdersWidget_cfg" preference "visible" (default true).
     * sendUpdateBroadcast sets it to true after possibly making the overlay visible.
     */
    public boolean isWidgetVisible;
    // Time of the last sound played on update, used to throttle sounds
    public long lastUpdateBroadcastTime;
    /**
     * Both listeners are inner-class instances of one WidgetNotifier created in onCreate. They are
     * passed to OverlayWidget.showWidget by sendUpdateBroadcast and requestOverlayPermission.
     */
    public WidgetNotifier.NotificationClickListener widgetClickListener;
    public WidgetNotifier.ExitDialogClickListener widgetExitDialogClickListener;
    /**
     * Holds the result of showServiceNotification. A wake-up intent shows the notification again
     * only while this is false.
     */
    public boolean notificationShown = false;
    public boolean overlayShown = false;
    /**
     * Single-thread executor used only by dispatchTask. pendingTask is its last future, and no
     * second task is submitted until that future is done.
     */
    public ExecutorService executor;
    public Future<?> pendingTask;

    /**
     * Epoch time in milliseconds until which both queue scans hold back. 0 means no wait, and
     * runTicker resets it to 0 before entering the loop.
     */
    final public AtomicLong mTimeoutBulk = new AtomicLong();
    public final LocalBinder binder = new LocalBinder();
    /**
     * Created without an explicit looper, so it binds to the thread that constructs the service,
     * which for an Android service is the main thread. The 1500 ms ServiceTask follow-ups are
     * posted here.
     */
    public final Handler handler = new Handler();
    public ActivationHelper apiClient = ActivationHelper.getInstance();
    public JsonHelper timeUtil = JsonHelper.InstanceHolder.instance;
    public MessageQueue configLoader = MessageQueue.getInstance();

    /**
     * Sends a GET to "firebase/unregister" with this installation's id and the fixed client type
     * as query parameters. It uses the service's context and returns the raw HttpResult to the
     * caller.
     */
    public static ActivationHelper.HttpResult createUnregisterRequest(Foreground_Service unregistrationHandler, ServerConfig localParams) {
        return unregistrationHandler.apiClient.sendRequest(unregistrationHandler.serviceContext, localParams,
                StringUtils.newStringBuilder("firebase/unregister")
                        .append(String.format("?deviceId=%s&clientType=KT4_ANDROID",
                                InstallationId.getInstallationId())).toString(),
                "queueSendFCMUnregister_GET");
    }

    /**
     * Builds one ping object (installation id, server time, battery level and status, and location
     * when available), appends it to the shared bulk array and rewrites the user's queueBulk.json
     * file. With forceSend false, a ping is dropped unless location is enabled and a new fix
     * exists.
     */
    public static void createPingPacket(Foreground_Service sendDataHelper, ServerConfig localParams, boolean forceSend) {
        Location location = (Location) null;
        JSONObject jsonObject = new JSONObject();
        long dtTime = 0l;
        try {
            // Without an installation id no ping is built and nothing is queued.
            String reg = InstallationId.getInstallationId();
            if (reg == null || reg.isEmpty()) {
                return;
            }

            jsonObject.put("id", reg);

            // Server time in whole seconds. For example, a server time of 12345678 ms becomes
            // 12345. A location fix later overwrites this value.
            long dt = sendDataHelper.timeUtil.toServerTime(System.currentTimeMillis()) / 1000L;
            jsonObject.put("dt", dt);

            // A null receiver makes registerReceiver return the sticky battery broadcast without
            // registering anything. It returns null when no such broadcast exists, which the null
            // checks below handle.
            Intent batteryStatus = sendDataHelper.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Are we charging / charged?
            int status = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) : BatteryManager.BATTERY_STATUS_UNKNOWN;

            // Level and scale default to -1 when the battery broadcast is missing.
            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
            // Fraction charged. For example, level 45 with scale 100 gives 0.45.
            float batteryPct = level / (float) scale;

            // The cast truncates toward zero, so 0.45 gives 45 and 2/3 gives 66.
            jsonObject.put("batteryLevel", (int) (batteryPct * 100));
            jsonObject.put("batteryStatus", status);


            // With location enabled, a ping needs a new fix; without one, only a forced ping
            // continues, carrying id, dt and the battery fields.
            if (localParams.getStandbyDriver().permissions.locationEnabled ) {
                // The fix is taken only when a new one is flagged and consumeBestLocation returns
                // non-null.
                if (sendDataHelper.locationManager != null &&
                        sendDataHelper.locationManager.isNewLocationAvailable() &&
                        sendDataHelper.locationManager.consumeBestLocation() != null) {
                    location = sendDataHelper.locationManager.consumeBestLocation();
                    // The "mocked" key is added only for fixes from a mock provider and is absent
                    // otherwise.
                    if (location.isFromMockProvider())
                        jsonObject.put("mocked", true);
                } else {
                    // Non-forced pings without a new fix end here, before anything is queued.
                    if (!forceSend)
                        return;
                }
            } else {
                // With location disabled, only forced pings go on; they carry no coordinates.
                if (!forceSend)
                    return;
            }

            if(location!=null) {
                // Coordinates are rounded to five decimals, about a metre. For example, 21.0122287
                // becomes 2101222.87, rounds to 2101223 and divides back to 21.01223.
                long lonRounded = Math.round(location.getLongitude() * 100000.0);
                jsonObject.put("x", lonRounded / 100000.0);
                long latRounded = Math.round(location.getLatitude() * 100000.0);
                jsonObject.put("y", latRounded / 100000.0);

                jsonObject.put("acc", location.getAccuracy());

                // The ping time becomes the fix time converted to server seconds, replacing the
                // send time set above.
                dtTime = sendDataHelper.timeUtil.toServerTime(location.getTime()) / 1000L;
                jsonObject.put("dt", dtTime);

                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                float accuracy = location.getAccuracy();
                String provider = location.getProvider();

            }
        }catch (JSONException var22) {
            // A JSON error drops the ping before it reaches the queue.
            LogFiles.logMessage("(createPingPacket:JSONObject parse) ",var22);
            return;
        }

        try {
            // The same lock is held by flushPendingItems while it copies the array. Appending and
            // saving under it keeps the file in step with the in-memory array.
            synchronized(sendDataHelper.configLoader.getBulkHolder()) {
                sendDataHelper.configLoader.getBulkHolder().getArray().put(jsonObject);
                // The path is internalDir/usr_data/<login>/queueBulk.json, the same file runTicker
                // loads at startup. The whole array is rewritten on every ping.
                ConfigStore.InstanceHolder.INSTANCE.saveFile_String(LogFiles.internalDir + AtraxKT.pathSeparator +"usr_data"+ AtraxKT.pathSeparator + localParams.getStandbyDriver().login + AtraxKT.pathSeparator +"queueBulk.json", sendDataHelper.configLoader.getBulkHolder().getArray().toString());
            }

        } catch (RuntimeException var14) {
            // Only runtime errors from the append or the save are caught and logged. A ping
            // appended before a failed save stays in memory.
            LogFiles.logMessage("(createPingPacket:JSONObject parse) ",var14);
        }

    }

    //<editor-fold defaultstate="collapsed" desc="THREAD CREATOR">

    public static void runTicker(Foreground_Service service, ServerConfig appState) {
        // Main worker loop; it runs on the calling thread until mRunning turns false. It first
        // restores the saved queues, then repeats network tracking, connecting, update checks,
        // settings checks, pinging and queue dispatch every 500 ms, re-checking mRunning between
        // stages.
        Objects.requireNonNull(service);

        // Wczytujemy kolejki użytkownika i kolejkę wspólną
        StringBuilder builder = new StringBuilder()
                .append(LogFiles.internalDir);
        // userDir ends with the separator, so the file names below are appended directly.
        String separator = AtraxKT.pathSeparator;
        String userDir = builder.append(separator)
                .append("usr_data").append(separator)
                .append(appState.getStandbyDriver().login)
                .append(separator).toString();
        // Reloads pings that were saved but not yet sent, so they survive a restart.
        service.configLoader.loadPingBulkQueue(userDir + "queueBulk.json");

        StringBuilder commonBuilder = new StringBuilder();
        commonBuilder.append(LogFiles.internalDir)
                .append(separator).append("usr_data")
                .append(separator);
        // With "/" as the separator, this gives internalDir + "/usr_data/__!common!__/queue".
        String commonQueuePath = commonBuilder.append("__!common!__")
                .append(separator).append("queue").toString();
        // The shared queue is loaded under a fixed pseudo-login with no bulk file. The driver's
        // queue below gets the bulk file path.
        service.configLoader.loadQueue("__!common!__", commonQueuePath, null);

        String login = appState.getStandbyDriver().login;
        String userQueuePath = userDir + "queue";
        service.configLoader.loadQueue(login, userQueuePath, userDir + "queueBulk.json");

        if (appState.getStandbyDriver().permissions.locationEnabled) {
            // All five tasks are posted at once with the same 6000 ms delay, so they run on the
            // main thread at about the same moment, 6 s after startup.
            for (int i = 0; i < 5; i++) {
                new Handler(Looper.getMainLooper()).postDelayed(new DeviceUpdateTask(service, appState, 1), 6000L);
            }
        }

        // Zero timers make the first ping and the first settings check due on the first pass. The
        // connect timer starts at now, so the forced 660 s reconnect waits, though a connection
        // can still start at once when neither sleeping nor locationRunning is set.
        service.iLocationTimer = 0L;
        service.iLoopTimer = 0L;
        service.iConnectTimer = SystemClock.elapsedRealtime();
        service.mTimeoutBulk.set(0L);

        // 0 - stan nieznany, 1 - brak sieci, 2 - sieć dostępna
        int networkState = 0;
        // A pass takes at least 500 ms because of the sleep below, and longer when a scan waits on
        // mTimeoutBulk.
        while (service.mRunning) {

            service.timeUtil.sleepSafely(500);

            // Tryb gotowości
            boolean networkReady = service.timeUtil.checkNetworkConnection(service.serviceContext, null);
            // networkState starts at 0, so the first pass always broadcasts. After that, only a
            // change of state broadcasts. For example, offline, offline, online gives two
            // broadcasts.
            if (!networkReady) {
                AtraxKT.serverConfig.online.set(false);
                if (networkState != 1) {
                    service.onConnectionChanged(service.serviceContext, networkReady);
                    networkState = 1;
                }
            } else if (networkState != 2) {
                service.onConnectionChanged(service.serviceContext, networkReady);
                networkState = 2;
            }

            // Checking again between stages lets a stop request skip the remaining work of the
            // current pass.
            if (!service.mRunning) break;

            // Wysyłamy żądanie połączenia do serwera
            if (service.timeUtil.checkNetworkConnection(service.serviceContext, null)
                    && (SystemClock.elapsedRealtime() - service.iConnectTimer >= 660000L
                    || !service.sleeping && !service.locationRunning)) {
                // The timer is reset on every attempt, even when the previous job is still running
                // and nothing new is submitted.
                service.iConnectTimer = SystemClock.elapsedRealtime();
                // When sleeping with an open channel, the channel is closed instead; otherwise a
                // connection job is submitted.
                if (service.bJobInProgress == null || service.bJobInProgress.isDone()) {
                    if (service.notifier != null && service.sleeping) {
                        service.notifier.close();
                    } else {
                        // Set before submitting, so the next passes do not try again until
                        // startChannel clears it or the 660-second timer expires.
                        service.locationRunning = true;
                        // onDestroy shuts the executor down, so it is recreated here when needed.
                        if (service.exEx == null || service.exEx.isShutdown()) {
                            service.exEx = Executors.newFixedThreadPool(1);
                        }
                        service.bJobInProgress = service.exEx.submit(new ServiceCommand(service, 1));
                    }
                }
            }

            // Uruchamiamy wątek sprawdzający zapytania o aktualizację.
            if (!UpdateListener.isUpdateInProgress()
                    && service.responseData.isReady()
                    && SystemClock.elapsedRealtime() - service.iUpdateTimer >= 5000L
                    && service.timeUtil.checkNetworkConnection(service.serviceContext, null)) {
                // The timer is taken before the check runs, so the 5000 ms spacing counts from the
                // start of each check.
                service.iUpdateTimer = SystemClock.elapsedRealtime();
                UpdateListener responseData = service.responseData;
                // The update request is built from the poller's last-check value and handed to
                // dispatchUpdate.
                UpdateListener.dispatchUpdate(responseData.handleUpdateRequest(service, service.appState, responseData.getLastCheck()));
            }

            if (!service.mRunning) break;

            // Co 60 sekund sprawdzamy ustawienia daty i godziny.
            if (SystemClock.elapsedRealtime() - service.iLoopTimer >= 60000L && !service.bSettingsInProgress) {
                service.iLoopTimer = SystemClock.elapsedRealtime();

                // Sprawdzamy automatyczne pobieranie godziny
                if (Settings.Global.getInt(service.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 0 ||
                        Settings.Global.getInt(service.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) == 0) {

                    // Set before the dialog is shown, so the next 60-second check does not show a
                    // second one while this one is open.
                    service.bSettingsInProgress = true;

                    DialogHelper dialogHelper = DialogHelper.create();
                    // The two button listeners are created with modes 0 and 1; the dialog is built
                    // from the service's own context.
                    dialogHelper.showTwoButtonDialog(
                            service.serviceContext,
                            null,
                            service.getString(R.string.autoDateTimeAndZoneDisabled),
                            3,
                            service.getString(R.string.btnGO_upperCase),
                            service.getString(R.string.btnCLOSE_upperCase),
                            new DateSettingsDialogListener(service, dialogHelper, 0),
                            null,
                            new DateSettingsDialogListener(service, dialogHelper, 1));
                }

                // No logged-in driver logs out and closes the app. It is checked only inside the
                // 60-second block, so detection can lag by up to a minute.
                if (AtraxKT.serverConfig.driversLoggedIn == 0L) {
                    // The removal is stamped with the current server time in seconds.
                    service.configLoader.enqueueRemoval(appState, service.timeUtil.toServerTime(System.currentTimeMillis()) / 1000L, true);
                }
            }

            //<editor-fold defaultstate="collapsed" desc="PING">

            // Wysyłamy ping
            if (appState.getStandbyDriver().permissions.locationEnabled &&
                    SystemClock.elapsedRealtime() - service.iLocationTimer >= service.pingInterval) {
                // A ping starts only after the previous ping thread has ended. Because this ping
                // is forced, it is queued even without a new fix.
                if (service.threadWP == null || !service.threadWP.isAlive()) {
                    // The interval is measured from the launch of the last ping thread. If the old
                    // thread is still alive, the check simply repeats on the next pass.
                    service.iLocationTimer = SystemClock.elapsedRealtime();
                    service.threadWP = new Thread(() -> createPingPacket(service, appState, true));
                    service.threadWP.start();
                }
            }

            //</editor-fold>

            if (!service.mRunning) break;

            // All queue dispatch happens only while the network check succeeds; offline, the
            // queues are left untouched.
            if (service.timeUtil.checkNetworkConnection(service.serviceContext, null)) {

                // Only one device-update task of this mode runs at a time.
                if (service.bJobInProgress2 == null || service.bJobInProgress2.isDone()) {
                    if (service.exEx2 == null || service.exEx2.isShutdown()) {
                        service.exEx2 = Executors.newFixedThreadPool(1);
                    }
                    service.bJobInProgress2 = service.exEx2.submit(new DeviceUpdateTask(service, appState, 2));
                }

                // Uruchamiamy wysyłanie komend drugoplanowych.
                final List<MessageQueue.QueueItem> bulkQueue = service.configLoader.getSecondaryQueue();

                // The labelled block lets a stop seen inside the locked scan leave both the scan
                // and the dispatch step below in one jump.
                bulkDispatch:
                {
                    if (bulkQueue.size() != 0) {

                        // For each command type, the counters record items already in progress and
                        // the variables below hold the first idle item found. A type with a
                        // running item gets no new dispatch on this pass.
                        int iCmdParallels_FuelTank = 0;
                        int iCmdParallels_Remove = 0;
                        int iCmdParallels_AddUser = 0;
                        int iCmdParallels_ManageContractor = 0;
                        int iCmdParallels_User = 0;
                        int iCmdParallels_UploadFuel = 0;
                        int iCmdParallels_Axle = 0;
                        int iCmdParallels_SetFuelTanks = 0;
                        int iCmdParallels_CarCard = 0;
                        int iCmdParallels_Fuel = 0;
                        int iCmdParallels_Photo = 0;
                        int iCmdParallels_OpenDay = 0;
                        int iCmdParallels_FuelMileage = 0;

                        MessageQueue.QueueItem miFuelTank = null;
                        MessageQueue.QueueItem miRemove = null;
                        MessageQueue.QueueItem miAddUser = null;
                        MessageQueue.QueueItem miManageContractor = null;
                        MessageQueue.QueueItem miUser = null;
                        MessageQueue.QueueItem miAxle = null;
                        MessageQueue.QueueItem mpSetFuelTanks = null;
                        MessageQueue.QueueItem miCarCard = null;
                        MessageQueue.QueueItem mpFuel = null;
                        MessageQueue.QueueItem mpUploadFuel = null;
                        MessageQueue.QueueItem miPhoto = null;
                        MessageQueue.QueueItem mpOpenDay = null;
                        MessageQueue.QueueItem mpFuelMileage = null;

                        // The scan and the removals run under the secondary queue's lock, the same
                        // lock the file scan takes when it checks links.
                        synchronized (service.configLoader.getSecondaryQueue()) {
                            final Iterator<MessageQueue.QueueItem> iterator = bulkQueue.iterator();
                            while (iterator.hasNext()) {

                                // Stopping mid-scan skips this pass's dispatch entirely, including
                                // candidates already chosen.
                                if (!service.mRunning) break bulkDispatch;

                                // Czekamy, aż minie czas oczekiwania
                                final long tmpWaitTime = service.mTimeoutBulk.get();
                                // While a future wait time is set, the scan does not advance: next
                                // is not called, so the loop stays on the current position under
                                // the lock until the time passes or mRunning turns false.
                                if (tmpWaitTime != 0L && System.currentTimeMillis() < tmpWaitTime) continue;

                                final MessageQueue.QueueItem currentItem = iterator.next();

                                // An item is dropped after more than five retries, that is, from
                                // retry count 6 onward. Its chat row is marked with status 2
                                // before removal.
                                if (currentItem.retryCount > 5) {

                                    service.updateMessageStatus(currentItem, 2);

                                    LogFiles.logMessage("(commonPacketQueue:deleteFromQueue_Iterator) " + currentItem.fileNameWPath, null);
                                    service.configLoader.removeViaIterator(iterator, currentItem);

                                    continue;
                                }

                                // Items flagged skipWhenNotComplete are passed over on every scan:
                                // they are neither counted nor chosen, and they are never dropped
                                // as unknown.
                                if (!currentItem.skipWhenNotComplete) {

                                    int type = currentItem.type;

                                    // Types 9 and 10 share one slot, so only one item of either
                                    // runs at a time. Types 1, 4, 13 and any value outside the
                                    // listed cases fall to default and are removed.
                                    switch (type) {
                                        case 0:
                                            // In each case, only the first idle item of a type is
                                            // kept; each in-progress item of that type adds to its
                                            // count.
                                            if (!currentItem.inProgress) {
                                                if (miFuelTank == null) {
                                                    miFuelTank = currentItem;
                                                }
                                            } else ++iCmdParallels_FuelTank;
                                            break;
                                        case 2:
                                            if (!currentItem.inProgress) {
                                                if (miRemove == null) {
                                                    miRemove = currentItem;
                                                }
                                            } else ++iCmdParallels_Remove;
                                            break;
                                        case 3:
                                            if (!currentItem.inProgress) {
                                                if (miAddUser == null) {
                                                    miAddUser = currentItem;
                                                }
                                            } else ++iCmdParallels_AddUser;
                                            break;
                                        case 5:
                                            if (!currentItem.inProgress) {
                                                if (miManageContractor == null) {
                                                    miManageContractor = currentItem;
                                                }
                                            } else ++iCmdParallels_ManageContractor;
                                            break;
                                        case 6:
                                            if (!currentItem.inProgress) {
                                                if (miUser == null) {
                                                    miUser = currentItem;
                                                }
                                            } else ++iCmdParallels_User;
                                            break;
                                        case 7:
                                            if (!currentItem.inProgress) {
                                                if (miAxle == null) {
                                                    miAxle = currentItem;
                                                }
                                            } else ++iCmdParallels_Axle;
                                            break;
                                        case 8:
                                            if (!currentItem.inProgress) {
                                                if (mpSetFuelTanks == null) {
                                                    mpSetFuelTanks = currentItem;
                                                }
                                            } else ++iCmdParallels_SetFuelTanks;
                                            break;
                                        case 9:
                                        case 10:
                                            if (!currentItem.inProgress) {
                                                if (miCarCard == null) {
                                                    miCarCard = currentItem;
                                                }
                                            } else ++iCmdParallels_CarCard;
                                            break;
                                        case 11:
                                            if (!currentItem.inProgress) {
                                                if (mpFuel == null) {
                                                    mpFuel = currentItem;
                                                }
                                            } else ++iCmdParallels_Fuel;
                                            break;
                                        case 12:
                                            if (!currentItem.inProgress) {
                                                if (mpUploadFuel == null) {
                                                    mpUploadFuel = currentItem;
                                                }
                                            } else ++iCmdParallels_UploadFuel;
                                            break;
                                        case 14:
                                            if (!currentItem.inProgress) {
                                                if (miPhoto == null) {
                                                    miPhoto = currentItem;
                                                }
                                            } else ++iCmdParallels_Photo;
                                            break;
                                        case 15:
                                            if (!currentItem.inProgress) {
                                                if (mpOpenDay == null) {
                                                    mpOpenDay = currentItem;
                                                }
                                            } else ++iCmdParallels_OpenDay;
                                            break;
                                        case 16:
                                            if (!currentItem.inProgress) {
                                                if (mpFuelMileage == null) {
                                                    mpFuelMileage = currentItem;
                                                }
                                            } else ++iCmdParallels_FuelMileage;
                                            break;
                                        default:
                                            // An unknown type is marked with status 2 and removed
                                            // through the iterator, so the scan continues without
                                            // a concurrent-modification error.
                                            service.updateMessageStatus(currentItem, 2);

                                            LogFiles.logMessage("(commonPacketQueue:deleteFromQueue_Iterator:unknown queue type) " + "type: " + type + " | " + currentItem.fileNameWPath, null);
                                            service.configLoader.removeViaIterator(iterator, currentItem);
                                            break;
                                    }
                                }
                            }
                        }

                        // Uruchamiamy po jednej komendzie każdego typu, jeśli żadna tego typu nie jest w trakcie wykonywania
                        if (iCmdParallels_FuelTank == 0 && miFuelTank != null && (!miFuelTank.inProgress && !service.queueStopped)) {
                            miFuelTank.inProgress = true;
                            new Thread(new ServiceTask2(service, appState, miFuelTank, 2)).start();
                        }
                        if (iCmdParallels_Remove == 0 && miRemove != null && (!miRemove.inProgress && !service.queueStopped)) {
                            miRemove.inProgress = true;
                            new Thread(new ServiceTask2(service, appState, miRemove, 0)).start();
                        }
                        // Types 3, 5 and 6 run on their own single-thread executors instead of new
                        // threads. A submission happens only when that executor's previous future
                        // is done.
                        if (iCmdParallels_AddUser == 0 && miAddUser != null && (!miAddUser.inProgress && !service.queueStopped)) {
                            miAddUser.inProgress = true;
                            if (service.futureAddUser == null || service.futureAddUser.isDone()) {
                                if (service.exAddUser == null || service.exAddUser.isShutdown()) {
                                    service.exAddUser = Executors.newFixedThreadPool(1);
                                }
                                service.futureAddUser = service.exAddUser.submit(new ServiceTask2(service, miAddUser, appState, 6));
                            }
                        }
                        if (iCmdParallels_ManageContractor == 0 && miManageContractor != null && (!miManageContractor.inProgress && !service.queueStopped)) {
                            miManageContractor.inProgress = true;
                            if (service.futureDriverAction == null || service.futureDriverAction.isDone()) {
                                if (service.exDriverAction == null || service.exDriverAction.isShutdown()) {
                                    service.exDriverAction = Executors.newFixedThreadPool(1);
                                }
                                service.futureDriverAction = service.exDriverAction.submit(new ServiceTask2(service, miManageContractor, appState, 1));
                            }
                        }
                        if (iCmdParallels_User == 0 && miUser != null && (!miUser.inProgress && !service.queueStopped)) {
                            miUser.inProgress = true;
                            if (service.futureUser == null || service.futureUser.isDone()) {
                                if (service.exUser == null || service.exUser.isShutdown()) {
                                    service.exUser = Executors.newFixedThreadPool(1);
                                }
                                service.futureUser = service.exUser.submit(new ServiceTask2(service, appState, miUser, 10));
                            }
                        }
                        // Each remaining type starts one new thread per dispatch, with its own
                        // fixed ServiceTask2 mode.
                        if (iCmdParallels_Axle == 0 && miAxle != null && (!miAxle.inProgress && !service.queueStopped)) {
                            miAxle.inProgress = true;
                            new Thread(new ServiceTask2(service, appState, miAxle, 5)).start();
                        }
                        if (iCmdParallels_SetFuelTanks == 0 && mpSetFuelTanks != null && (!mpSetFuelTanks.inProgress && !service.queueStopped)) {
                            mpSetFuelTanks.inProgress = true;
                            new Thread(new ServiceTask2(service, mpSetFuelTanks, appState, 3)).start();
                        }
                        if (iCmdParallels_CarCard == 0 && miCarCard != null && (!miCarCard.inProgress && !service.queueStopped)) {
                            miCarCard.inProgress = true;
                            new Thread(new ServiceTask2(service, appState, miCarCard, 11)).start();
                        }
                        if (iCmdParallels_UploadFuel == 0 && mpUploadFuel != null && (!mpUploadFuel.inProgress && !service.queueStopped)) {
                            mpUploadFuel.inProgress = true;
                            new Thread(new ServiceTask2(service, appState, mpUploadFuel, 7)).start();
                        }
                        if (iCmdParallels_Fuel == 0 && mpFuel != null && (!mpFuel.inProgress && !service.queueStopped)) {
                            mpFuel.inProgress = true;
                            new Thread(new ServiceTask2(service, appState, mpFuel, 8)).start();
                        }
                        if (iCmdParallels_Photo == 0 && miPhoto != null && (!miPhoto.inProgress && !service.queueStopped)) {
                            miPhoto.inProgress = true;
                            new Thread(new ServiceTask2(service, appState, miPhoto, 9)).start();
                        }
                        // These two types go through dispatchTask, which checks item.queued
                        // instead of inProgress and shares one pendingTask slot. When both are
                        // ready in the same pass, the second one waits while the first one runs.
                        if (iCmdParallels_OpenDay == 0 && mpOpenDay != null)
                            service.dispatchTask(mpOpenDay, appState);

                        if (iCmdParallels_FuelMileage == 0 && mpFuelMileage != null)
                            service.dispatchTask(mpFuelMileage, appState);
                    }
                }

                // Przesyłamy pliki.
                final List<MessageQueue.QueueItem> commonQueue = service.configLoader.getPrimaryQueue();

                fileDispatch:
                {
                    // File uploads: only items of type 1 are considered, and only one file is sent
                    // at a time across the whole queue.
                    if (commonQueue.size() != 0) {

                        int iImageParallels = 0;
                        MessageQueue.QueueItem mpCurrent = null;

                        // Holds the primary queue's lock for the scan and takes the secondary
                        // queue's lock inside it when a link has to be checked.
                        synchronized (service.configLoader.getPrimaryQueue()) {
                            final Iterator<MessageQueue.QueueItem> iterator = commonQueue.iterator();
                            while (iterator.hasNext()) {

                                // Stopping mid-scan skips the file dispatch for this pass.
                                if (!service.mRunning) break fileDispatch;

                                // Czekamy, aż minie czas oczekiwania
                                final long tmpWaitTime = service.mTimeoutBulk.get();
                                // Same hold as in the command scan: the iterator does not advance
                                // until the wait time has passed.
                                if (tmpWaitTime != 0L && System.currentTimeMillis() < tmpWaitTime) continue;

                                MessageQueue.QueueItem item = iterator.next();

                                // Files are dropped after more than five retries, with the chat
                                // row marked status 2, exactly as for commands.
                                if (item.retryCount > 5) {

                                    service.updateMessageStatus(item, 2);

                                    LogFiles.logMessage("(fileUploadQueue:deleteFromQueue_Iterator) " + item.fileNameWPath, null);
                                    service.configLoader.removeViaIterator(iterator, item);

                                    continue;
                                }

                                // Items of other types stay in the primary queue untouched by this
                                // scan.
                                if (item.type == 1) {

                                    // A positive link ties a file to secondary-queue commands. For
                                    // example, a file with link 42 waits while any secondary item
                                    // with link 42 remains; a link of 0 or less never waits.
                                    final long link = item.link;
                                    if (link > 0L) {

                                        boolean b = false;

                                        // Pomijamy plik, dopóki w kolejce drugoplanowej jest element z tym samym powiązaniem.
                                        List<MessageQueue.QueueItem> secondaryQueue = service.configLoader.getSecondaryQueue();
                                        synchronized (secondaryQueue) {
                                            Iterator<MessageQueue.QueueItem> iteratorB = service.configLoader.getSecondaryQueue().iterator();

                                            while (iteratorB.hasNext()) {

                                                long currentLink = iteratorB.next().link;

                                                if (currentLink > 0L && currentLink == link) {
                                                    b = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (b) continue;
                                    }

                                    // Any file in progress blocks all new files on this pass,
                                    // because of the check on iImageParallels after the scan.
                                    if (item.inProgress) {
                                        ++iImageParallels;
                                        continue;
                                    }

                                    // The first idle, unblocked file in queue order is the one
                                    // sent.
                                    if (mpCurrent == null) mpCurrent = item;
                                }
                            }
                        }

                        // At most one upload is started per pass, and only when nothing else is
                        // uploading and the queue is not stopped.
                        if (iImageParallels == 0 && mpCurrent != null && (!mpCurrent.inProgress && !service.queueStopped)) {
                            mpCurrent.inProgress = true;
                            new Thread(new ServiceTask2(service, mpCurrent, appState, 12)).start();
                        }
                    }
                }
            }
        }
    }

    //</editor-fold>


    /**
     * Tells the open screens whether the network is available (ACTION_UPDATE_CONNECTION_STATUS).
     */
    public final void onConnectionChanged(Context context, boolean connected) {
        // Sent through LocalBroadcastManager, so only receivers inside this app process get it.
        Intent intent = new Intent("ACTION_UPDATE_CONNECTION_STATUS");
        intent.putExtra("PARAM_ACTION_UPDATE_CONNECTION_STATUS_DATA", connected);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Refreshes the message and order counters, brings up the overlay widget, and optionally plays
     * the driver's notification sound. It then hands the counter totals, plus an optional order
     * bundle, to the dialog-messages channel.
     */
    public final void sendUpdateBroadcast(boolean playSound, Bundle orderBundle) {

        AtraxKT.counters.refreshFrom();

        // The overlay is made visible only when it was marked hidden and, on Android 6.0 and
        // later, the app may draw overlays. Either way, the flag is set to true afterwards.
        if (!isWidgetVisible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(serviceContext)) {
                OverlayWidget.setVisible(Foreground_Service.this, true);
            }
        }
        isWidgetVisible = true;
        if (!AtraxKT.overlayEnabled) {
            OverlayWidget.showWidget(Foreground_Service.this,
                    widgetClickListener, widgetClickListener, widgetExitDialogClickListener);
        }
        long now = SystemClock.elapsedRealtime();
        // The sound plays at most once per second. For example, calls 400 ms apart play once;
        // calls 1200 ms apart play twice.
        if (playSound && now - lastUpdateBroadcastTime > 1000) {
            lastUpdateBroadcastTime = now;
            if (soundEffectsPlayer != null) {
                // The sound, its repeat and its interval come from the standby driver's settings
                // in the global config, not from appState.
                soundEffectsPlayer.playFeedback(0,
                        AtraxKT.serverConfig.getStandbyDriver().soundNotification,
                        AtraxKT.serverConfig.getStandbyDriver().soundNotificationRepeat,
                        AtraxKT.serverConfig.getStandbyDriver().soundNotificationInterval);
            }
        }
        Intent intent = new Intent("ACTION_UPDATE_MSG_ORDER_COUNTERS");
        // The extras carry the sizes of the counter lists, not their contents.
        intent.putExtra("PARAM_ACTION_UPDATE_MESSAGES_VALUE",
                AtraxKT.counters.getMessagesCounterList().size());
        intent.putExtra("PARAM_ACTION_UPDATE_ORDERS_UPDATED_VALUE",
                AtraxKT.counters.getOrdersCounterList().size());
        if (orderBundle != null) {
            intent.putExtra("PARAM_ACTION_UPDATE_ORDERS_BUNDLE", orderBundle);
        }

        AppEvents.getInstance().getChannel("CHANNEL_DIALOG_MESSAGES").dispatchValue(new SingleUseValue(intent));
    }

    public final void updateMessageStatus(MessageQueue.QueueItem unisend, int newStatus) {

        // Only items tied to a chat message change anything. The row is matched by the item's
        // timestamp, and the status broadcast is sent only when the update reports success.
        // Callers here pass 1 after a 200 and 2 when an item is dropped.
        if (unisend.updateMessageWindow) {
            ContentValues values = new ContentValues();
            values.put("status", Integer.valueOf(newStatus));

            DatabaseHelper messagesBaseHelper = DatabaseHelper.getInstance();
            String where = StringUtils.newStringBuilder("timestamp=").append(unisend.timestamp).toString();
            if (messagesBaseHelper.updateChatMsg(values, where)) {

                Intent intent = new Intent("ACTION_UPDATE_MSG_STATUS");
                LocalBroadcastManager broadcastRegistry = LocalBroadcastManager.getInstance(serviceContext);
                broadcastRegistry.sendBroadcast(intent);
            }
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // This must come first, because cancelAlarm and every helper use serviceContext as their
        // Context.
        serviceContext = this;

        // Clears any pending wake-up alarm; it is armed again at the end of onCreate.
        cancelAlarm();

        // Without a stored driver the service stops itself right away and none of the setup below
        // runs.
        if (!copyUserData("!!!onCreate")) {
            LogFiles.logMessage("onCreate:stopForeground(!copyUserData())", null);
            shutdownService();

            return;
        }

        String driverName = appState.getStandbyDriver().firstName;

        soundEffectsPlayer = FeedbackPlayer.getInstance(Foreground_Service.this);
        // The interval has to be known before startLocationTracking, which uses it as the location
        // request interval.
        pingInterval = timeUtil.getLongPref(serviceContext,
                "server_cfg",
                "pingInterval", 60000L);
        // The queues are emptied here; runTicker refills them from the saved files when the loop
        // starts.
        configLoader.clearQueues();

        deviceRegistry = new DeviceRegistry(this);

        responseData = new UpdateListener();
        WidgetNotifier widgetNotifier = new WidgetNotifier(Foreground_Service.this);
        widgetClickListener = widgetNotifier.new NotificationClickListener();
        widgetExitDialogClickListener = widgetNotifier.new ExitDialogClickListener();
        // This needs appState and pingInterval set above; it returns without tracking when
        // location is not allowed or unavailable.
        startLocationTracking();

        if (appState.getStandbyDriver().permissions.locationEnabled) {
            IntentFilter gpsIntentFilter = new IntentFilter();
            // The provider-change receiver is registered only for drivers with location enabled,
            // matching the unregister condition in onDestroy.
            gpsIntentFilter.setPriority(1000);
            gpsIntentFilter.addAction("android.location.PROVIDERS_CHANGED");
            locationReceiver = new LocationProvidersReceiver(
                    Foreground_Service.this);
            Foreground_Service.this.registerReceiver(locationReceiver,
                    gpsIntentFilter);
        }

        // Receiver for incoming SMS messages
        IntentFilter smsIntentFilter = new IntentFilter();
        // Receives incoming SMS broadcasts; progressHolder is unregistered in onDestroy.
        smsIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        progressHolder = new ProgressHolder();
        Foreground_Service.this.registerReceiver(progressHolder, smsIntentFilter);
        OverlayWidget.attach(Foreground_Service.this);
        SharedPreferences prefs = getSharedPreferences("msgsOrdersWidget_cfg", Context.MODE_PRIVATE);
        // This stored flag decides whether sendUpdateBroadcast has to make the overlay visible
        // again.
        isWidgetVisible = prefs.getBoolean("visible", true);

        // Arms the first wake-up alarm. onStartCommand re-arms it on each wake-up.
        scheduleAlarm();
    }

    /**
     * Shutdown all execution resources during service destruction.
     */
    @Override
    public final void onDestroy()
    {
        // Clearing mRunning first makes runTicker and its scans exit at their next check while the
        // rest of shutdown runs.
        mRunning = false;
        cancelAlarm();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored here and for the SMS receiver below.
        try
        {
            // The location receiver is only unregistered while location permission is enabled in
            // the standby driver's state; a service stopped before it had the drivers has none.
            if (appState != null && appState.getStandbyDriver().permissions.locationEnabled)
            {
                LocationProvidersReceiver rec = locationReceiver;
                if (rec != null)
                {
                    unregisterReceiver(rec);
                }
            }
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            ProgressHolder prefs = progressHolder;
            if (prefs != null)
            {
                unregisterReceiver(prefs);
            }
        }
        catch (IllegalArgumentException e)
        {
        }
        // shutdownNow interrupts running tasks. Each executor is created again lazily if dispatch
        // ever resumes.
        shutdownExecutor(exEx);
        shutdownExecutor(exEx2);
        shutdownExecutor(executor);
        shutdownExecutor(exAddUser);
        shutdownExecutor(exUser);
        shutdownExecutor(exDriverAction);
        if (responseData != null)
        {
            responseData.release();
        }
        if (notifier != null)
        {
            // The channel is closed through a ServiceCommand on a separate thread, which onDestroy
            // does not wait for.
            new Thread(new ServiceCommand(this, 0)).start();
        }
        LocationTracker locMgr = locationManager;
        if (locMgr != null)
        {
            // Stops location updates so the tracker no longer delivers fixes after the service
            // ends.
            locMgr.stopUpdates();
        }
        OverlayWidget.hideWidget(this);
        super.onDestroy();
    }

    public static ActivationHelper.HttpResult createRequest(Foreground_Service service, MessageQueue.QueueItem callback, ServerConfig appState)
    {
        // Submits the item's packet as is; the caller handles the result.
        return service.apiClient.submitPacket(service.serviceContext, callback, appState);
    }

    public static void startPingWorker(Foreground_Service service, ServerConfig appState)
    {
        // This ping is not forced, so it is queued only when location is enabled and a new fix is
        // available.
        service.threadWP = new Thread(() -> createPingPacket(service, appState, false));
        service.threadWP.start();
    }

    public static void runServiceCall(Foreground_Service service, ServerConfig appState, MessageQueue.QueueItem callback)
    {
        // Runs the call as ServiceCallTask mode 5. A recognised auth failure stops the queues, and
        // a 200 removes the item.
        ActivationHelper.HttpResult result = service.apiClient.executeCallable(service.serviceContext,
                new ServiceCallTask(service, callback, appState, 5));
        service.handleAuthError(result);
        service.onRefreshResult(callback, result.statusCode);
    }

    public static void runStateCall(Foreground_Service service, ServerConfig appState, MessageQueue.QueueItem callback)
    {
        // The callable is built from appState alone; callback is used only to report the result
        // code.
        ActivationHelper.HttpResult result = service.apiClient.executeCallable(service.serviceContext,
                new ForegroundServiceCallable(service, appState, 1));
        service.handleAuthError(result);
        service.onRefreshResult(callback, result.statusCode);
    }

    /**
     * Executes the call and, for a successful "fileInfo" request whose response yields entries,
     * requests a data refresh.
     */
    public static void runDataCall(Foreground_Service service, MessageQueue.QueueItem callback, ServerConfig appState)
    {
        // A copy is taken before the call, so the processing below sees the item's fields as they
        // were when sending began.
        MessageQueue.QueueItem resolved = service.cloneItem(callback);
        ActivationHelper.HttpResult result = service.apiClient.executeCallable(service.serviceContext,
                new ServiceCallTask(service, callback, appState, 4));
        // Entries are parsed only when handleAuthError returns false and a data map came back;
        // either way the code is reported.
        if (!service.handleAuthError(result) && result.respDataMap != null)
        {
            service.onRefreshResult(callback, result.statusCode);
            ArrayList<Message2> items = new ArrayList<>();
            // Items from the response are collected through ChatTaskProcessor. Only a "fileInfo"
            // item that yields messages triggers the update broadcast and sound.
            List<ChatMessageItem> messages = new ChatTaskProcessor(service.serviceContext).executeTask(resolved, result.respDataMap, items);
            if (messages != null && !messages.isEmpty() && "fileInfo".equals(resolved.fileType))
            {
                service.sendUpdateBroadcast(true, null);
            }
        }
        else
        {
            service.onRefreshResult(callback, result.statusCode);
        }
    }

    /**
     * Builds the request confirming a task: transport/task-confirm/{taskId} with the
     * callback's timestamp, in seconds, appended as remoteTime.
     *
     * @param callback The callback containing the taskId and timestamp
     * @param appState
     * @return Result of the task confirmation request
     */
    public static ActivationHelper.HttpResult createTaskConfirmRequest(Foreground_Service service, MessageQueue.QueueItem callback, ServerConfig appState)
    {
        // For example, fileId "A1" with timestamp 1500000 ms gives
        // "transport/task-confirm/A1?remoteTime=1500".
        return service.apiClient.sendRequest(service.serviceContext, callback, appState,
                "transport/task-confirm/".concat(callback.fileId).concat("?").concat("remoteTime").concat("=").concat(String.valueOf(callback.timestamp / 1000L)),
                "queueSendReadStatusOrderV2_PUT");
    }

    public static void closeNotifier(Foreground_Service service)
    {
        // notifier must be set before this is called; nothing here checks it.
        service.notifier.close();
    }

    public static ActivationHelper.HttpResult createUploadRequest(Foreground_Service service, MessageQueue.QueueItem callback, ServerConfig appState)
    {
        // Performs a file download through downloadFile with the "download/binary_POST" operation
        // and no extra argument; the result goes back to the caller.
        return service.apiClient.downloadFile(service.serviceContext, callback, appState, "download/binary_POST", null);
    }

    /**
     * Fetches this device's parameters and applies them: it sets and saves the ping interval and
     * passes it to the location tracker. It then handles any version information by recording the
     * update type and pending flag, and either shows the check-update window or starts an update.
     */
    public static void fetchDeviceParameters(Foreground_Service service, ServerConfig config) {
        // getDeviceParameters_GET
        ActivationHelper.HttpResult result = service.apiClient.sendRequest(service.serviceContext, config, "mobile/device/".concat(InstallationId.getInstallationId()), "getDeviceParameters_GET");
        if (result.statusCode == 200 && result.respDataMap != null) {
            String receivedData = (String) result.respDataMap.get("RECEIVED_DATA");
            if (receivedData != null && !receivedData.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(receivedData);
                    // Until the conversion below, pingInterval briefly holds the raw server value,
                    // and other threads reading it in that window see that raw value.
                    long millisecondsToRefund = service.timeUtil.getPingInterval(jsonObject);
                    service.pingInterval = millisecondsToRefund;
                    // the server sends seconds; -1 falls back to one minute
                    if (millisecondsToRefund == -1) {
                        millisecondsToRefund = 60000;
                    } else {
                        // For example, a server value of 30 gives 30000 ms.
                        millisecondsToRefund = service.pingInterval * 1000;
                    }
                    service.pingInterval = millisecondsToRefund;
                    if (service.locationManager != null) {
                        service.locationManager.setIntervalMillis(millisecondsToRefund);
                    }
                    // Saving the interval lets the next onCreate start with the server's interval
                    // instead of the default.
                    service.timeUtil.saveLongPref(service.serviceContext, "server_cfg", "pingInterval", service.pingInterval);

                    if (jsonObject.has("versionInformation")) {
                        final JSONObject device = jsonObject.getJSONObject("versionInformation");
                        final String when = service.timeUtil.getStringOrDefault(device, "when", "");
                        // Only the exact string "NOW" counts as an immediate update; any other
                        // value, or a missing key, does not.
                        final boolean updatePrev = "NOW".equals(when);

                        int typePrev = LoginRequestBuilder.getUpdateAppType();
                        final String type = service.timeUtil.getStringOrDefault(device, "type", "");
                        int type1;
                        // Only the one named type string maps to 1; any other or missing type maps
                        // to 0.
                        switch (type) {
                            case "WITH_SYGIC":
                                type1 = 1;
                                break;

                            default:
                                type1 = 0;
                                break;
                        }
                        boolean typeChanged = typePrev != type1;

                        // The pending flag stored from the previous report is compared below with
                        // the new update flag.
                        boolean hasUpdate = service.timeUtil.getBoolPref(service, "update_cfg", "updateReceivedPending", false);
                        boolean update = service.timeUtil.getBooleanOrFalse(device, "update", Boolean.FALSE);
                        boolean doUpdate = false;

                        String status;
                        // While an update is already running, nothing is saved and typeChanged is
                        // forced false, so neither the dialog nor a new update follows.
                        if (UpdateListener.isUpdateInProgress()) {
                            status = "(update request received but IGNORED. Cause AppUpdatingPending)";
                            typeChanged = false;
                        }
                        else {
                            status = "(update request received)";
                            // An update starts only when the server reports one that was not
                            // already pending. For example, stored false with new true starts an
                            // update; stored true with new true does not.
                            if (hasUpdate != update && update) {
                                doUpdate = true;
                            }
                            service.timeUtil.saveIntPref(service, "update_cfg", "updateAppType", type1);
                            service.timeUtil.saveBoolPref(service, "update_cfg", "updateReceivedPending", update);
                        }

                        LogFiles.logMessage(String.format(Locale.US, "%s when = %s, actual = %s, typePrev = %d, type = %d, updatePrev = %b, update = %b", status, when, "2.3.2", typePrev, type1, hasUpdate, update), null);

                        // A change from type 0 to type 1 shows the check-update window instead of
                        // starting the update; a change back to 0 shows nothing.
                        if (typeChanged && type1 == 1) {
                            LogFiles.logMessage("(ACTION_SHOW_CHECK_UPDATE_WINDOW) noSygic > Sygic", null);
                            Intent intent2 = new Intent("ACTION_SHOW_CHECK_UPDATE_WINDOW");
                            AppEvents.getInstance().getChannel("CHANNEL_DIALOG_MESSAGES").dispatchValue(new SingleUseValue(intent2));
                        } else if (doUpdate) {
                            UpdateListener.dispatchUpdate(service.responseData.handleUpdateRequest(service, config, updatePrev));
                        }
                    }
                } catch (JSONException e) {
                    // A parse error leaves the interval as already applied, if it was reached
                    // before the error.
                    LogFiles.logMessage( "(" + "getDeviceParameters_GET" + "JSONObject parse) ", e);
                }
            }
        }
    }

    public static void scheduleTachoUpdate(Foreground_Service service, MessageQueue.QueueItem dialogData, ServerConfig config) {
        // The copy is what the delayed follow-up receives, so it keeps the item's fields as they
        // were before the call.
        MessageQueue.QueueItem dialogDataCopy = service.cloneItem(dialogData);
        ActivationHelper.HttpResult result = service.apiClient.executeCallable(service.serviceContext, new ServiceCallTask(service, dialogData, config, 3));
        if (!service.handleAuthError(result) && dialogDataCopy != null && dialogDataCopy.updateMessageWindow) {
            // The 1500 ms follow-up runs on the handler's thread, only for items that update a
            // chat message and only when no auth failure was found.
            service.handler.postDelayed(new ServiceTask(service, result, dialogDataCopy, 1), 1500);
        }
        service.onRefreshResult(dialogData, result.statusCode);
    }

    public static void broadcastTachoData(Foreground_Service service, ServerConfig serverPreferences, MessageQueue.QueueItem queueItem) {
        ActivationHelper.HttpResult result = service.apiClient.fetchTachoData(service.serviceContext, serverPreferences);
        // The item is removed before the status is known, so a failed fetch is not retried from
        // the queue.
        service.configLoader.removeQueueItem(queueItem);
        // A 200 broadcasts that tachograph data arrived; any other status goes only through the
        // auth check.
        if (result.statusCode == 200) {
            Intent intent = new Intent("ACTION_TACHO_GOT_DATA");
            LocalBroadcastManager.getInstance(service.serviceContext).sendBroadcast(intent);
        } else {
            service.handleAuthError(result);
        }
    }

    public static void handleCallbackCommand(Foreground_Service service, ServerConfig session, MessageQueue.QueueItem item) {
        // Sends the item, then handles two callback commands specially when the reply is a 200
        // with a non-empty RECEIVED_DATA. It always ends with the auth check and result report.
        ActivationHelper.HttpResult result = service.apiClient.executeCallable(
                service.serviceContext,
                new QueueSendTask(service, item, session)
        );
        if ("clbCmd_sendOrderLink".equals(item.callbackCmd)) {
            if (result.statusCode == 200) {
                Map payload = result.respDataMap;
                if (payload != null) {
                    String receivedData = (String) payload.get("RECEIVED_DATA");
                    if (receivedData != null && !receivedData.isEmpty()) {
                        JSONObject entity;
                        try {
                            // The order's attachments come from the item's own JSON data. Each one
                            // is queued with its file name, path, modified flag and category, plus
                            // the order's remoteTime and the server reply.
                            entity = new JSONObject(item.data);
                            if (entity.has("attachments")) {
                                JSONArray attachments = entity.getJSONArray("attachments");

                                // Queue every attachment of the order; a broken entry is logged and skipped
                                for (int index = 0; index < attachments.length(); ++index) {
                                    try {
                                        JSONObject attachment = attachments.getJSONObject(index);
                                        service.configLoader.enqueueAttachment(session,
                                                ConfigStore.InstanceHolder.INSTANCE.getFileCategory(service.timeUtil.getStringOrEmpty(attachment, "fileName")),
                                                service.timeUtil.getLongOrZero(entity, "remoteTime"),
                                                service.timeUtil.getStringOrEmpty(attachment, "fileName"),
                                                service.timeUtil.getStringOrEmpty(attachment, "fileNameWPath"),
                                                service.timeUtil.getBooleanOrFalse(attachment, "fileModified", Boolean.FALSE),
                                                receivedData,
                                                "clbCmd_sendOrderLink"
                                        );
                                    } catch (JSONException attachmentError) {
                                        LogFiles.logMessage("(parseAttachments:CALLBACK_CMD__SEND_ORDER_LINK:JSONArray parse) ", attachmentError);
                                    }
                                }
                            }
                        } catch (JSONException parseError) {
                            // A broken order JSON skips all of its attachments; the item is still
                            // reported below.
                            LogFiles.logMessage("(parseAttachments:CALLBACK_CMD__SEND_ORDER_LINK:JSONObject parse) ", parseError);
                        }
                    }
                }
            }
        } else if ("clbCmd_statusV2SendStart".equals(item.callbackCmd) && result.statusCode == 200) {
            Map payload = result.respDataMap;
            if (payload != null) {
                String receivedData = (String) payload.get("RECEIVED_DATA");
                if (receivedData != null && !receivedData.isEmpty()) {
                    StatusStore statusStore = new StatusStore();
                    // A waiting packet is looked up by file id and timestamp. If it exists, it
                    // moves into the queue with the reply as its callback data; otherwise the
                    // reply is saved as a status for later use.
                    MessageQueue.QueueItem waitingItem = statusStore.readWaitingPacket(item.fileId, item.timestamp);
                    if (waitingItem != null) {
                        statusStore.deleteWaitingPacket(item.fileId, item.timestamp);
                        waitingItem.dataForCallback = receivedData;
                        service.configLoader.addToQueue(waitingItem);
                    } else {
                        statusStore.saveStatus(false, item.recipient, item.fileId, null, null, null, null, receivedData, null, null, null, null);
                    }
                }
            }
        }

        // These two calls run for every callback command, including ones with no special handling.
        service.handleAuthError(result);
        service.onRefreshResult(item, result.statusCode);
    }

    public static void dispatchCallback(Foreground_Service service, ServerConfig session, MessageQueue.QueueItem item) {
        ActivationHelper.HttpResult result = service.apiClient.executeCallable(service.serviceContext, new ServiceCallable(service, item, session));
        service.handleAuthError(result);
        service.onRefreshResult(item, result.statusCode);
    }

    /**
     * Copies the bulk ping array under its lock and uploads the copy. Nothing here clears the
     * array; the set and the JSON text go together to apiClient.upload.
     */
    public static void flushPendingItems(Foreground_Service service, ServerConfig session) {
        if (service.configLoader.getBulkHolder().getArray().length() != 0) {
            JSONArray pendingArray = new JSONArray();
            HashSet pendingSet = new HashSet<>();
            synchronized (service.configLoader.getBulkHolder()) {
                for (int index = 0; index < service.configLoader.getBulkHolder().getArray().length(); ++index) {
                    try {
                        // Entries that are not JSON objects are skipped instead of stopping the
                        // copy.
                        JSONObject pendingItem = service.configLoader.getBulkHolder().getArray().getJSONObject(index);
                        pendingSet.add(pendingItem);
                        pendingArray.put(pendingItem);
                    } catch (JSONException ignored) {}
                }
            }
            // Nothing is sent without a session or when the copy came out empty.
            if (!pendingSet.isEmpty() && pendingArray.length() != 0 && session != null) {
                // The stop flag is checked after copying, so a stopped queue makes the copy
                // unused.
                if (service.queueStopped) {
                    return;
                }
                ActivationHelper.HttpResult result = service.apiClient.executeCallable(service.serviceContext, () -> service.apiClient.upload(service.serviceContext, pendingSet, pendingArray.toString(), session));
                service.handleAuthError(result);
            }
        }
    }

    public static ActivationHelper.HttpResult obtainCallbackBinder(Foreground_Service service, MessageQueue.QueueItem item, ServerConfig session) {
        // Same call as createRequest and sendQueuedItem: the packet is submitted and the result
        // returned unprocessed.
        return service.apiClient.submitPacket(service.serviceContext, item, session);
    }

    public static void markWarningShown(Foreground_Service service, DialogHelper dialog) {
        Objects.requireNonNull(service);
        dialog.dismiss();
        // Restarting the 60-second timer here means the time-settings dialog can come back one
        // minute after it is dismissed, if the settings are still off.
        service.iLoopTimer = SystemClock.elapsedRealtime();
        service.bSettingsInProgress = false;
    }

    public static void openDateSettings(Foreground_Service service, DialogHelper dialog) {
        markWarningShown(service, dialog);
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.serviceContext.startActivity(intent);
    }

    public static void startChannel(Foreground_Service service) {
        ActivationHelper.HttpResult response =
            service.apiClient.executeCallable(service.serviceContext, new SseRegistrationTask(service));
        // On any status other than 200, the previous notifier is kept.
        if (response.statusCode == 200) {
            service.notifier = (SseChannel) response.respDataMap.get("SSE_CHANNEL");
        }
        service.handleAuthError(response);
        // Unless sleeping, the method waits 5000 ms before returning.
        if (!service.sleeping) service.timeUtil.sleepSafely(5000);
        // This is cleared only after the optional 5000 ms wait, so locationRunning stays set during
        // it.
        service.locationRunning = false;
    }

    /**
     * Sends a queued message through a service call task (mode 2) and reports the result.
     *
     * @param user    user configuration for authentication
     * @param item     queued message to send
     */
    public static void replyWithRetry(Foreground_Service service, ServerConfig user,
                                MessageQueue.QueueItem item) {
        // Like the other reply variants, a recognised auth failure stops the queues and a 200
        // removes the item.
        ActivationHelper.HttpResult response = service.apiClient.executeCallable(
            service.serviceContext,
            new ServiceCallTask(service, item, user, 2));
        service.handleAuthError(response);
        service.onRefreshResult(item, response.statusCode);
    }

    /**
     * Sends a queued message through a service call task (mode 0) and reports the result.
     *
     * @param user    user configuration for authentication
     * @param item     queued message to send
     */
    public static void replyOnFailure(Foreground_Service service, ServerConfig user, MessageQueue.QueueItem item) {
        ActivationHelper.HttpResult response = service.apiClient.executeCallable(
            service.serviceContext,
            new ServiceCallTask(service, item, user, 0));
        service.handleAuthError(response);
        service.onRefreshResult(item, response.statusCode);
    }
    
    /**
     * Sends a queued message through a service call task (mode 1) and reports the result.
     *
     * @param user    user configuration for authentication
     * @param item     queued message to send
     */
    public static void replyOnTimeout(Foreground_Service service, ServerConfig user,
                                MessageQueue.QueueItem item) {
        ActivationHelper.HttpResult response = service.apiClient.executeCallable(
            service.serviceContext,
            new ServiceCallTask(service, item, user, 1));
        service.handleAuthError(response);
        service.onRefreshResult(item, response.statusCode);
    }

    /**
     * Uploads the data of a queued message.
     *
     * <p>If the message asks for a window update, a follow-up task is posted after a delay;
     * otherwise, for attachment callbacks, the file ID returned by the server is handed
     * to the message queue.</p>
     *
     * @param item  the queued message whose data should be processed
     * @param user the user for which this operation is executed
     */
    public static void handleReceivedData(Foreground_Service service, MessageQueue.QueueItem item, ServerConfig user) {
        // The copy taken before the call carries the callback fields used after the upload.
        MessageQueue.QueueItem msg = service.cloneItem(item);

        ActivationHelper.HttpResult response =
            service.apiClient.executeCallable(
                service.serviceContext,
                new FileUploadCallable(service, item, user));
        // Follow-up work is skipped on an auth failure or when the copy could not be made; the
        // result is still reported below.
        if (!service.handleAuthError(response) && msg != null) {
            if (msg.updateMessageWindow) {
                service.handler.postDelayed(
                    new ServiceTask(service, response, msg, 0), 1500L);
            } else if (response.statusCode == 200) {
                String dataForCallback = msg.dataForCallback;
                if (dataForCallback != null && !dataForCallback.isEmpty()) {
                    String fileId = null;
                    Map data = response.respDataMap;
                    if (data != null) {
                        fileId = (String) data.get("RECEIVED_DATA");
                    }
                    // Only the attachment callback of acceptance reports receives the returned
                    // file id, which is the response's RECEIVED_DATA.
                    if ("clbCmd_accReportAttachment".equals(msg.callbackCmd) && fileId != null) {
                        new FileIdInjector().injectFileId(service.configLoader, msg, fileId);
                    }
                }
            }
        }
        service.onRefreshResult(item, response.statusCode);
    }

    /**
     * Marks the message as sent when the request succeeded.
     */
    public static void openConnection(Foreground_Service service, ActivationHelper.HttpResult response,
            MessageQueue.QueueItem item) {
        Objects.requireNonNull(service);
        // Only a 200 marks the chat message with status 1; other codes leave it unchanged.
        if (response.statusCode == 200) {
            service.updateMessageStatus(item, 1);
        }
    }

    public static ActivationHelper.HttpResult buildRequest(Foreground_Service service, MessageQueue.QueueItem item) {
        Objects.requireNonNull(service);
        // A new processor is built for each call and parses the item's raw data into the result.
        MessageProcessor processor = new MessageProcessor(service);
        // item must be non-null, since item.data is read without a check.
        return processor.processMessage(item.data);
    }

    public static void handleAttachmentData(Foreground_Service service, ActivationHelper.HttpResult response,
            MessageQueue.QueueItem item) {
        Objects.requireNonNull(service);
        // Same as openConnection: status 1 only after a 200.
        if (response.statusCode == 200) {
            service.updateMessageStatus(item, 1);
        }
    }

    public static void logoutAndCloseApp(Foreground_Service service, final MessageQueue.QueueItem op, final ServerConfig g) {
        // The exact class is compared, so subclasses of RemovableQueueItem never close the app.
        // The flag is read before sending.
        final boolean b = op.getClass() == MessageQueue.RemovableQueueItem.class && ((MessageQueue.RemovableQueueItem)op).removeAfterSend;
        // The close-app broadcast below follows whatever the logout status was; only a 200 removes
        // the item.
        service.onRefreshResult(op, service.apiClient.sendRequest(service.serviceContext, op, g, "logout", "logout" + "_POST").statusCode);
        if (b) {
            LocalBroadcastManager.getInstance(service.serviceContext).sendBroadcast(new Intent("ACTION_LOGOUT_CLOSE_APP"));
        }
    }

    public static ActivationHelper.HttpResult queueAcceptanceReports(Foreground_Service service, final MessageQueue.QueueItem aq, final ServerConfig g) {
        // POSTs the item to "acceptance-report/report" and returns the result unprocessed.
        final ActivationHelper.HttpResult performSendRequest = service.apiClient.sendRequest(service.serviceContext, aq, g, "acceptance-report/report", "queueSendAcceptanceReports_POST");
        return performSendRequest;
    }

    public static void executeQueuedItem(Foreground_Service service, ServerConfig g, MessageQueue.QueueItem op) {
        // Runs the item through ForegroundServiceCallable mode 0, then the auth check and result
        // report.
        ActivationHelper.HttpResult result = service.apiClient.executeCallable(service.serviceContext,
                new ForegroundServiceCallable(service, op, 0));
        service.handleAuthError(result);
        service.onRefreshResult(op, result.statusCode);
    }

    public static ActivationHelper.HttpResult sendQueuedItem(Foreground_Service service, MessageQueue.QueueItem op, ServerConfig g) {
        return service.apiClient.submitPacket(service.serviceContext, op, g);
    }

    /**
     * Copies the global configuration and both drivers into {@link #appState}. When no active driver
     * is logged in, the configuration is reloaded and the logged drivers are restored from settings.
     */
    public final boolean copyUserData(String caller) {
        try {
            // A missing standby driver or an empty login triggers a reload of the global config
            // and of the stored driver logins from settings.
            if (AtraxKT.serverConfig.getStandbyDriver() == null
                    || AtraxKT.serverConfig.getStandbyDriver().login == null
                    || AtraxKT.serverConfig.getStandbyDriver().login.isEmpty()) {
                LogFiles.logMessage(caller
                        + ":copyUserData() Globals.globalCfg.getActiveDriver() == null || Globals.globalCfg.getActiveDriver().login == null || Globals.globalCfg.getActiveDriver().login.isEmpty()",
                        null);
                AtraxKT.serverConfig.loadGlobalConfig(this);
                ArrayList<String> list = new ArrayList<>();
                timeUtil.loadLoggedDrivers(this, "loggedDrivers", list);
                // With no stored logins, the copy fails and the callers stop the service.
                if (list.size() == 0) {
                    return false;
                }
                ServerConfig config = AtraxKT.serverConfig;
                // Index 0 makes the first stored login the driver at work (saveLoggedDrivers lists
                // that driver first); the stored settings of each restored login are read back.
                config.activeDriver = 0;
                config.getStandbyDriver().login = list.get(0);
                timeUtil.loadSettings(this, AtraxKT.serverConfig.getStandbyDriver().login, AtraxKT.serverConfig.getStandbyDriver());
                // The second driver is restored only when exactly two logins are stored. Any
                // other count leaves it unchanged.
                if (list.size() == 2) {
                    AtraxKT.serverConfig.getActiveDriver().login = list.get(1);
                    timeUtil.loadSettings(this, AtraxKT.serverConfig.getActiveDriver().login, AtraxKT.serverConfig.getActiveDriver());
                }
            }
            // The config, both drivers and both tacho records are each cloned separately and
            // assigned into appState, so appState holds its own driver and tacho objects.
            appState = (ServerConfig) AtraxKT.serverConfig.clone();
            appState.driver1 = (AppSettings) AtraxKT.serverConfig.driver1.clone();
            appState.driver2 = (AppSettings) AtraxKT.serverConfig.driver2.clone();
            appState.driver1.tachoData = (TachoData) AtraxKT.serverConfig.driver1.tachoData.clone();
            appState.driver2.tachoData = (TachoData) AtraxKT.serverConfig.driver2.tachoData.clone();
            return true;
        } catch (Exception e) {
            LogFiles.logMessage("copyUserData", e);
            return false;
        }
    }

    /** Returns a copy of the item, or null when it cannot be cloned. */
    public final MessageQueue.QueueItem cloneItem(MessageQueue.QueueItem item) {
        MessageQueue.QueueItem copy = null;
        try {
            // On CloneNotSupportedException the copy stays null; callers check for null before
            // using it.
            copy = (MessageQueue.QueueItem) item.clone();
        } catch (CloneNotSupportedException e) {
        }
        return copy;
    }

    public final void startLocationTracking() {
        // Tracking needs location permission in appState, a GPS feature, GPS switched on and a
        // services status of 0; otherwise the method returns without starting anything.
        if (!this.appState.getStandbyDriver().permissions.locationEnabled) {
            return;
        }
        if (!LocationTracker.hasGpsFeature(this) || !LocationTracker.isGpsEnabled(this) || LocationTracker.getPlayServicesStatus(this) != 0) {
            return;
        }
        // An existing tracker is reused, and only its interval is refreshed before updates start.
        if (this.locationManager == null) {
            this.locationManager = new LocationTracker(this);
        }
        this.locationManager.setIntervalMillis(this.pingInterval);
        this.locationManager.startLocationUpdates();
    }

    public final void shutdownService() {
        // The alarm is cancelled first so it does not wake the service back up after it stops.
        this.cancelAlarm();
        // mRunning is volatile, so other threads see the stop before the service ends.
        this.mRunning = false;
        FeedbackPlayer networkMonitor = this.soundEffectsPlayer;
        if (networkMonitor != null) {
            networkMonitor.cancelPending();
        }
        // Removes the service notification along with foreground state before the service stops
        // itself.
        this.stopForeground(true);
        this.stopSelf();
    }

    public final void dispatchTask(MessageQueue.QueueItem item, ServerConfig config) {
        if (item.queued || config == null || queueStopped)
            return; // item.queued - to mark item as being in internal execution queue ONLY
        // Only one task runs at a time. A dispatch made while one is still running returns here,
        // the item left unmarked for a later dispatch.
        if (pendingTask != null && !pendingTask.isDone()){
        	  return;
        }
        // queued is set only when the task is actually submitted. onRefreshResult clears it for
        // items that still have a stored file.
        item.queued = true;

        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(1);
        }
        pendingTask = executor.submit(new ServiceTask2(Foreground_Service.this, config, item, 4));
    }

    public final void scheduleAlarm() {
            // The extras and flags are not part of PendingIntent matching, so cancelAlarm's plain
            // intent with the same request code 66699 finds this alarm.
            Intent intent = new Intent(serviceContext, Foreground_Service.class);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra(WAKE_UP_FLAG_KEY, true);
            PendingIntent pendingIntent = PendingIntent.getService(serviceContext, 66699, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) serviceContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;
            // wake up every minute while location is enabled, otherwise after the ping interval
            long alarmTime;
            if (appState.getStandbyDriver().permissions.locationEnabled) {
                // With location enabled, the alarm fires 60000 ms after the current server time;
                // otherwise it waits pingInterval, for example 300000 ms, which is five minutes.
                alarmTime = timeUtil.toServerTime(System.currentTimeMillis()) + 60000L;
            } else {
                alarmTime = timeUtil.toServerTime(System.currentTimeMillis()) + pingInterval;
            }
            // On Android 5.0 and later an alarm clock is used, with the same intent as its show
            // intent; older versions get an exact RTC wake-up alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTime, pendingIntent), pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
            }
    }

    public final void shutdownExecutor(ExecutorService service) {
        if (service != null) {
            // shutdownNow interrupts running tasks; a null executor is skipped.
            service.shutdownNow();
        }
    }

        public final void cancelAlarm() {
            // It must match scheduleAlarm's intent class and request code for the cancel to find
            // the alarm.
            Intent intent = new Intent(serviceContext, Foreground_Service.class);
            PendingIntent pendingIntent = PendingIntent.getService(serviceContext, 66699, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) serviceContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
                alarmManager.cancel(pendingIntent);
    }

        public final void startSessionSync() {
            // The stop flag is cleared even when the loop is already running, so a fresh start
            // resumes dispatch after a relogin.
            queueStopped = false;
            if (mRunning)
                return;
            if(appState == null) return;
            // A started session needs appState and a non-empty standby login; otherwise mRunning
            // stays false.
            if (appState.getStandbyDriver().login.isEmpty())
                return;
            mRunning = true;
            // mRunning is set before the thread starts, so a second call returns early instead of
            // starting another task.
            new Thread(new DeviceUpdateTask(this, appState, 0)).start();
    }

        public final void onRefreshResult(MessageQueue.QueueItem item, int statusCode) {
            // queued is cleared only for items that still have a stored file. A 200 removes the
            // item, while any other code leaves it in the queue for a later pass.
            if (configLoader.hasStoredFile(item))
                item.queued = false;
            if (statusCode == 200)
                configLoader.removeQueueItem(item);
    }

        public final void requestOverlayPermission() {
                // The widget is shown when overlayShown is set, or when Android 6.0 or later
                // denies the overlay permission; otherwise nothing happens.
                if (overlayShown || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(serviceContext))
                    OverlayWidget.showWidget(Foreground_Service.this, widgetClickListener, widgetClickListener, widgetExitDialogClickListener);
    }

        // returns true when the error requires the user to log in again
        public final boolean handleAuthError(ActivationHelper.HttpResult result) {
            // While stopped, auth errors are not recognised, so callers go on with their normal
            // handling.
            if (queueStopped) {
                return false;
            }
            // Four cases count as auth failures: a 400 with the expired refresh token message, a
            // 400 with "Bad credentials", and the codes -6 and -9.
            if ((result.statusCode == 400 && serviceContext.getString(R.string.http_refreshTokenExpired).equals(result.message))
                    || result.statusCode == -6
                    || result.statusCode == -9
                    || (result.statusCode == 400 && "Bad credentials".equals(result.message))) {
                // Once queueStopped is set, later calls return false, so the relogin notice is shown
                // once until startSessionSync clears the flag.
                queueStopped = true;
                apiClient.notifyUser(serviceContext, serviceContext.getString(R.string.reloginRequired));
                return true;
            }
        return false;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Always the same binder instance, so every client reaches this service.
        return binder;
    }

    @Override
public final int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);

    if (intent != null) {
        // The stop action ends the service and asks Android not to restart it.
        if ("pl.renrovel.atrax_kt_mobile.STOP_SERVICE".equals(intent.getAction())) {
                LogFiles.logMessage("stopForeground(ACTION_SERVICE_STOP))", null);
                shutdownService();
                return START_NOT_STICKY;
        }

        // An alarm wake-up shows the notification if needed, restarts the loop if it is not
        // running and re-arms the alarm. It does not copy the user data again.
        if (intent.getExtras() != null && intent.getExtras().getBoolean(WAKE_UP_FLAG_KEY)) {
            if (!notificationShown)
            {       notificationShown = new ServiceNotifications(Foreground_Service.this).showServiceNotification(Foreground_Service.this);
            }
            if (!mRunning)
            {       startSessionSync();
            }
            scheduleAlarm();
            return START_STICKY;
        }
    }
    // Any other start, including a null intent after a sticky restart, copies the user data again
    // before showing the notification and starting work.
    if (copyUserData("!!!onStart")) {
        notificationShown = new ServiceNotifications(Foreground_Service.this).showServiceNotification(Foreground_Service.this);
        startSessionSync();
        // START_STICKY asks Android to recreate the service after it is killed, which then arrives
        // here with a null intent.
        return START_STICKY;
    } else {
        LogFiles.logMessage("onStartCommand:stopForeground(!copyUserData())", null);
        // Without user data the service stops and is not restarted by Android.
        shutdownService();
        return START_NOT_STICKY;
    }
}

@Override
    public final void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
