package pl.renrovel.jatrax_kt_mobile.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import app.ui.AppEvents;
import app.ui.AppState;
import app.ui.BroadcastRegistry;
import app.ui.DeviceRegistry;
import app.ui.FeedbackPlayer;
import app.ui.LocationProvidersReceiver;
import app.ui.LogFiles;
import app.ui.MessageQueue;
import app.ui.MessageStore;
import app.ui.OverlayWidget;
import app.ui.ProgressHolder;
import app.ui.SingleUseValue;
import app.ui.StringUtils;
import app.ui.UpdateListener;
import app.ui.WidgetNotifier;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class Foreground_Service extends Service {
    public Foreground_Service serviceContext;

    public MessageQueue queueManager = MessageQueue.getInstance();
    public ProgressHolder progressHolder;

    public boolean isWidgetVisible;
    public LocationProvidersReceiver locationReceiver;
    public FeedbackPlayer soundEffectsPlayer;
    // Time of the last sound played on update, used to throttle sounds
    public long lastUpdateBroadcastTime;
    public WidgetNotifier.NotificationClickListener widgetClickListener;
    public WidgetNotifier.ExitDialogClickListener widgetExitDialogClickListener;
    public long refreshInterval;

    public UpdateListener responseHandler;
    public DeviceRegistry deviceRegistry;
    public AppState appState;

    public final class LocalBinder extends Binder {
    }

    public final void sendUpdateBroadcast(boolean playSound, Bundle orderBundle) {

        // Reloaded first so the message and order counts sent below reflect the current session.
        AtraxKT.userSession.reload();

        // The overlay permission is a runtime check only from API 23 (M). Below that, the overlay
        // is not shown here.
        if (!isWidgetVisible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(serviceContext)) {
                OverlayWidget.setVisible(Foreground_Service.this, true);
            }
        }
        // Marked visible even when the overlay permission is missing, so the check above runs only
        // once per hidden state.
        isWidgetVisible = true;
        if (!AtraxKT.overlayEnabled) {
            OverlayWidget.showWidget(Foreground_Service.this,
                    widgetClickListener, widgetClickListener, widgetExitDialogClickListener);
        }
        long now = SystemClock.elapsedRealtime();
        // Sounds are throttled to at most one per 1000 ms of elapsedRealtime, which is unaffected
        // by wall-clock changes. With calls at 5000 and 5600 ms, only the first plays. The
        // timestamp moves only when a sound is due.
        if (playSound && now - lastUpdateBroadcastTime > 1000) {
            lastUpdateBroadcastTime = now;
            if (soundEffectsPlayer != null) {
                soundEffectsPlayer.playSound(0,
                        AtraxKT.lastUploadCheckTime.getSettings().soundNotification,
                        AtraxKT.lastUploadCheckTime.getSettings().soundNotificationRepeat,
                        AtraxKT.lastUploadCheckTime.getSettings().soundNotificationInterval);
            }
        }
        Intent intent = new Intent("ACTION_UPDATE_MSG_ORDER_COUNTERS");
        intent.putExtra("PARAM_ACTION_UPDATE_MESSAGES_VALUE",
                AtraxKT.userSession.getMessages().size());
        intent.putExtra("PARAM_ACTION_UPDATE_ORDERS_UPDATED_VALUE",
                AtraxKT.userSession.getUpdatedOrders().size());
        if (orderBundle != null) {
            intent.putExtra("PARAM_ACTION_UPDATE_ORDERS_BUNDLE", orderBundle);
        }

        AppEvents.getInstance().channel("CHANNEL_DIALOG_MESSAGES").post(new SingleUseValue(intent));
    }

    public final void updateMessageStatus(MessageQueue.Callback unisend, int newStatus) {

        // Only messages flagged for the message window touch the store. The status broadcast
        // follows only a successful update.
        if (unisend.updateMessageWindow) {
            ContentValues values = new ContentValues();
            values.put("status", Integer.valueOf(newStatus));

            MessageStore messagesBaseHelper = MessageStore.getInstance();
            String where = StringUtils.newBuilder("timestamp=").append(unisend.timestamp).toString();
            if (messagesBaseHelper.updateChatMsg(values, where)) {

                Intent intent = new Intent("ACTION_UPDATE_MSG_STATUS");
                BroadcastRegistry broadcastRegistry = BroadcastRegistry.forContext(serviceContext);
                broadcastRegistry.send(intent);
            }
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Set before anything else, because later steps pass serviceContext as the Context.
        serviceContext = this;

        // Any pending alarm is cancelled first and rescheduled only at the end, so an early return
        // below leaves no alarm set.
        cancelAlarm();

        // On failure the service stops before any receiver is registered, so nothing needs
        // unregistering.
        if (!copyUserData2("!!!onCreate")) {
            LogFiles.logWarning("onCreate:stopForeground(!copyUserData())", null);
            shutdownService();

            return;
        }

        String driverName = appState.getStandbyDriver().firstName;

        soundEffectsPlayer = FeedbackPlayer.getInstance(Foreground_Service.this);
        // Falls back to 60000 ms when no ping interval is stored.
        refreshInterval = timeUtil.getLong(serviceContext,
                "server_cfg",
                "pingInterval", 60000L);
        queueManager.clearQueues();

        deviceRegistry = new DeviceRegistry(this);

        responseHandler = new UpdateListener();
        WidgetNotifier widgetNotifier = new WidgetNotifier(Foreground_Service.this);
        widgetClickListener = widgetNotifier.new NotificationClickListener();
        widgetExitDialogClickListener = widgetNotifier.new ExitDialogClickListener();
        startLocationTracking();

        // Registered only when location is enabled, so locationReceiver may stay null.
        if (appState.getStandbyDriver().permissions.locationEnabled) {
            IntentFilter gpsIntentFilter = new IntentFilter();
            gpsIntentFilter.setPriority(1000);
            gpsIntentFilter.addAction("android.location.PROVIDERS_CHANGED");
            locationReceiver = new LocationProvidersReceiver(
                    Foreground_Service.this);
            Foreground_Service.this.registerReceiver(locationReceiver,
                    gpsIntentFilter);
        }

        // Receiver for incoming SMS messages
        IntentFilter smsIntentFilter = new IntentFilter();
        smsIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        progressHolder = new ProgressHolder();
        Foreground_Service.this.registerReceiver(progressHolder, smsIntentFilter);
        OverlayWidget.attach(Foreground_Service.this);
        SharedPreferences prefs = getSharedPreferences("msgsOrdersWidget_cfg", Context.MODE_PRIVATE);
        // Defaults to visible when the preference was never written.
        isWidgetVisible = prefs.getBoolean("visible", true);

        scheduleAlarm();
    }
}
