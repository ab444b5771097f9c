package pl.renrovel.jatrax_kt_mobile.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;

import app.ui.ActivationHelper;
import app.ui.BroadcastRegistry;
import core.Driver;
import app.ui.FeedbackPlayer;
import app.ui.ForegroundServiceCallable;
import app.ui.LocationTracker;
import app.ui.LogFiles;
import app.ui.MessageQueue;
import app.ui.ServerConfig;
import core.TachoData;

import java.util.ArrayList;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class Foreground_Service extends Service {
    public static final String WAKE_UP_FLAG_KEY = "pl.renrovel.atrax_kt_mobile" + "_wakeUpFlag";
    public ActivationHelper apiClient = ActivationHelper.getInstance();
    public long pingInterval;
    public ServerConfig appState;
    public FeedbackPlayer networkMonitor;
    public long lastUpdateTime;
    public long lastRefreshTime;
    public Foreground_Service serviceContext;
    public boolean started;
    public volatile boolean running;
    public volatile boolean pingRunning;
    public LocationTracker locationManager;

    public static void logoutAndCloseApp(Foreground_Service service, final MessageQueue.Callback op, final ServerConfig g) {
        // The exact class is compared, so subclasses of RemovableQueueItem never trigger the close
        // broadcast. The flag is read before the request is sent.
        final boolean b = op.getClass() == MessageQueue.RemovableQueueItem.class && ((MessageQueue.RemovableQueueItem)op).removeAfterSend;
        service.onRefreshResult(op, service.apiClient.sendRequest(service.serviceContext, op, g, "logout", "logout" + "_POST").resultCode);
        if (b) {
            BroadcastRegistry.getInstance(service.serviceContext).sendBroadcast(new Intent("ACTION_LOGOUT_CLOSE_APP"));
        }
    }

    public static ActivationHelper.HttpResult queueAcceptanceReports(Foreground_Service service, final MessageQueue.Callback aq, final ServerConfig g) {
        final ActivationHelper.HttpResult performSendRequest = service.apiClient.sendRequest(service.serviceContext, aq, g, "acceptance-report/report", "queueSendAcceptanceReports_POST");
        return performSendRequest;
    }

    public static void executeQueuedItem(Foreground_Service service, ServerConfig g, MessageQueue.Callback op) {
        ActivationHelper.HttpResult result = service.apiClient.executeCallable(service.serviceContext,
                new ForegroundServiceCallable(service, op, 0));
        // Authentication errors are handled before the result code is passed on to
        // onRefreshResult.
        service.handleAuthError(result);
        service.onRefreshResult(op, result.resultCode);
    }

    public static ActivationHelper.HttpResult sendQueuedItem(Foreground_Service service, MessageQueue.Callback op, ServerConfig g) {
        return service.apiClient.sendItem(service.serviceContext, op, g);
    }

    /**
     * Copies the global configuration and both drivers into {@link #appState}. When no active driver
     * is logged in, the configuration is reloaded and the logged drivers are restored from settings.
     */
    public final boolean copyUserData(String caller) {
        try {
            if (AtraxKT.globalCfg.getActiveDriver() == null
                    || AtraxKT.globalCfg.getActiveDriver().login == null
                    || AtraxKT.globalCfg.getActiveDriver().login.isEmpty()) {
                LogFiles.logError(caller
                        + ":copyUserData() Globals.globalCfg.getActiveDriver() == null || Globals.globalCfg.getActiveDriver().login == null || Globals.globalCfg.getActiveDriver().login.isEmpty()",
                        null);
                AtraxKT.globalCfg.load(this);
                ArrayList<String> list = new ArrayList<>();
                appSettings.loadStringList(this, "loggedDrivers", list);
                // With no stored logins this returns false and leaves appState as it was.
                if (list.size() == 0) {
                    return false;
                }
                ServerConfig config = AtraxKT.globalCfg;
                // Index 0 makes the first stored login the active driver.
                config.activeDriver = 0;
                config.getActiveDriver().login = list.get(0);
                appSettings.saveDriver(this, AtraxKT.globalCfg.getActiveDriver().login, AtraxKT.globalCfg.getActiveDriver());
                // The standby driver is restored only when exactly two logins are stored. Any
                // other count leaves it unchanged.
                if (list.size() == 2) {
                    AtraxKT.globalCfg.getStandbyDriver().login = list.get(1);
                    appSettings.saveDriver(this, AtraxKT.globalCfg.getStandbyDriver().login, AtraxKT.globalCfg.getStandbyDriver());
                }
            }
            // The drivers and their tacho data are cloned one by one after the config, so appState
            // gets its own copy at each level.
            appState = (ServerConfig) AtraxKT.globalCfg.clone();
            appState.driver1 = (Driver) AtraxKT.globalCfg.driver1.clone();
            appState.driver2 = (Driver) AtraxKT.globalCfg.driver2.clone();
            appState.driver1.tachoData = (TachoData) AtraxKT.globalCfg.driver1.tachoData.clone();
            appState.driver2.tachoData = (TachoData) AtraxKT.globalCfg.driver2.tachoData.clone();
            return true;
        } catch (Exception e) {
            LogFiles.logError("copyUserData", e);
            return false;
        }
    }

    /** Returns a copy of the item, or null when it cannot be cloned. */
    public final MessageQueue.Callback cloneItem(MessageQueue.Callback item) {
        MessageQueue.Callback copy = null;
        try {
            copy = (MessageQueue.Callback) item.clone();
        } catch (CloneNotSupportedException e) {
        }
        return copy;
    }

    public final void startLocationTracking() {
        // appState must already have been filled by a successful copyUserData call.
        if (!this.appState.getActiveDriver().permissions.locationEnabled) {
            return;
        }
        // Tracking starts only when the provider status is exactly 0.
        if (!LocationTracker.hasGpsFeature(this) || !LocationTracker.isGpsEnabled(this) || LocationTracker.getProviderStatus(this) != 0) {
            return;
        }
        // The tracker is created once and then reused. The interval is applied again on every
        // call.
        if (this.locationManager == null) {
            this.locationManager = new LocationTracker(this);
        }
        this.locationManager.setInterval(this.pingInterval);
        this.locationManager.startLocationUpdates();
    }

    public final void shutdownService() {
        this.cancelAlarm();
        // running is volatile, so other threads see the stop before the service ends.
        this.running = false;
        FeedbackPlayer networkMonitor = this.networkMonitor;
        if (networkMonitor != null) {
            networkMonitor.cancelPending();
        }
        this.stopForeground(true);
        this.stopSelf();
    }

    public final class LocalBinder extends Binder {
    }
}
