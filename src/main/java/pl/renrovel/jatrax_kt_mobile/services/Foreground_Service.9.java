package pl.renrovel.jatrax_kt_mobile.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import app.ui.ActivationHelper;
import app.DeviceUpdateTask;
import app.ui.LogFiles;
import app.ui.MessageQueue;
import app.ui.OverlayWidget;
import app.QueueItemTask;
import app.ui.ServerConfig;
import app.ServiceNotifications;
import app.ui.WidgetNotifier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import pl.renrovel.atrax_kt_mobile.R;

public class Foreground_Service extends Service {

    public final static String WAKE_UP_FLAG_KEY = "pl.renrovel.atrax_kt_mobile" + "_wakeUpFlag";
    public boolean notificationShown = false;
    public ServerConfig appState;
    public ExecutorService executor;
    public Future<?> pendingTask;
    public ActivationHelper apiClient = ActivationHelper.getInstance();
    public Foreground_Service serviceContext;
    public MessageQueue configLoader = MessageQueue.getInstance();
    public volatile boolean running; // when true we dont want to execute again
    public volatile boolean isStopped;
    public long pingInterval;
    public WidgetNotifier.NotificationClickListener listener;
    public boolean overlayShown = false;
    public WidgetNotifier.ExitDialogClickListener binderCallbacks;

    public final void dispatchTask(MessageQueue.QueueItem item, ServerConfig config) {
        if (item.queued || config == null || isStopped)
            return; // item.queued - to mark item as being in internal execution queue ONLY
        item.queued = true;
        // Only one task runs at a time. A dispatch made while one is still running returns here
        // with the item already marked queued.
        if (pendingTask != null && !pendingTask.isDone()){
        	  return;
        }

        // The executor is recreated after shutdownExecutor, because a shut-down pool rejects
        // submit.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(1);
        }
        pendingTask = executor.submit(new QueueItemTask(Foreground_Service.this, config, item, 4));
    }

    public final class LocalBinder extends Binder {
    }

    public final void scheduleAlarm() {
            Intent intent = new Intent(serviceContext, Foreground_Service.class);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra(WAKE_UP_FLAG_KEY, true);
            PendingIntent pendingIntent = PendingIntent.getService(serviceContext, 66699, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) serviceContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;
            // wake up every minute while location is enabled, otherwise after the ping interval
            long alarmTime;
            if (appState.getStandbyDriver().permissions.locationEnabled) {
                alarmTime = timeUtil.adjustTime(System.currentTimeMillis()) + 60000L;
            } else {
                alarmTime = timeUtil.adjustTime(System.currentTimeMillis()) + pingInterval;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setAlarmClock fires at the exact time even in Doze. The same intent is also
                // passed as the alarm-clock show intent.
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTime, pendingIntent), pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
            }
    }

    public final void shutdownExecutor(ExecutorService service) {
        if (service != null) {
            service.shutdownNow();
        }
    }

        public final void cancelAlarm() {
            Intent intent = new Intent(serviceContext, Foreground_Service.class);
            // cancel matches the alarm from scheduleAlarm by request code and target class,
            // because extras and flags do not count in Intent matching.
            PendingIntent pendingIntent = PendingIntent.getService(serviceContext, 66699, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) serviceContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
                alarmManager.cancel(pendingIntent);
    }

        public final void startSessionSync() {
            // This is cleared even when the sync does not start, so dispatchTask accepts items
            // again.
            isStopped = false;
            if (running)
                return;
            if(appState == null) return;
            if (appState.getStandbyDriver().login.isEmpty())
                return;
            // This is set before the thread starts, so repeated calls do not start a second sync
            // thread.
            running = true;
            new Thread(new DeviceUpdateTask(this, appState, 0)).start();
    }

        public final void onRefreshResult(MessageQueue.QueueItem item, int statusCode) {
            // The queued flag is cleared only when a stored file exists for the item, so only such
            // items can be dispatched again. A 200 response removes the item from the queue.
            if (configLoader.hasStoredFile(item))
                item.queued = false;
            if (statusCode == 200)
                configLoader.removeQueueItem(item);
    }

        public final void requestOverlayPermission() {
                // && binds tighter than ||, so the widget shows when overlayShown is set, or on M
                // and later when overlay permission is missing.
                if (overlayShown || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(serviceContext))
                    OverlayWidget.showWidget(Foreground_Service.this, listener, listener, binderCallbacks);
    }

        // returns true when the error requires the user to log in again
        public final boolean handleAuthError(ActivationHelper.HttpResult result) {
            if (isStopped) {
                return false;
            }
            if ((result.statusCode == 400 && serviceContext.getString(R.string.http_refreshTokenExpired).equals(result.message))
                    || result.statusCode == -6
                    || result.statusCode == -9
                    || (result.statusCode == 400 && "Bad credentials".equals(result.errorText))) {
                // Once isStopped is set, later calls return false, so the relogin notice is shown
                // once until startSessionSync clears the flag.
                isStopped = true;
                apiClient.notifyUser(serviceContext, serviceContext.getString(R.string.reloginRequired));
                return true;
            }
        return false;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
public final int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);

    if (intent != null) {
        if ("pl.renrovel.atrax_kt_mobile.STOP_SERVICE".equals(intent.getAction())) {
                LogFiles.log("stopForeground(ACTION_SERVICE_STOP))", null);
                shutdownService();
                // Not sticky, so the system does not recreate the stopped service.
                return START_NOT_STICKY;
        }

        // Each wake-up alarm re-arms the next one, which keeps a recurring chain going. This path
        // skips copyUserData.
        if (intent.getExtras() != null && intent.getExtras().getBoolean(WAKE_UP_FLAG_KEY)) {
            if (!notificationShown)
            {       notificationShown = new ServiceNotifications(Foreground_Service.this).showServiceNotification(Foreground_Service.this);
            }
            if (!running)
            {       startSessionSync();
            }
            scheduleAlarm();
            return START_STICKY;
        }
    }
    // If copyUserData fails, the service stops and is not restarted by the system.
    if (copyUserData("!!!onStart")) {
        notificationShown = new ServiceNotifications(Foreground_Service.this).showServiceNotification(Foreground_Service.this);
        startSessionSync();
        return START_STICKY;
    } else {
        LogFiles.log("onStartCommand:stopForeground(!copyUserData())", null);
        shutdownService();
        return START_NOT_STICKY;
    }
}

@Override
    public final void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
