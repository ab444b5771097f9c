package pl.renrovel.jatrax_kt_mobile.services;

import android.app.Service;
import android.os.Binder;

import app.ui.ActivationHelper;
import app.ui.ChatMessageItem;
import app.ui.ChatTaskProcessor;
import app.ui.ForegroundServiceCallable;
import app.ui.LocationProvidersReceiver;
import app.ui.LocationTracker;
import app.ui.Message2;
import app.ui.MessageQueue;
import app.ui.OverlayWidget;
import app.ui.ProgressHolder;
import app.ui.ServerConfig;
import app.ui.ServiceCallTask;
import app.ui.ServiceCommand;
import app.ui.ServiceNotifier;
import app.ui.UpdateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Foreground service of the application.
 */
public class Foreground_Service extends Service
{

    public static final String WAKE_UP_FLAG = "pl.renrovel.atrax_kt_mobile".concat("_wakeUpFlag");

    public ActivationHelper apiClient = ActivationHelper.getInstance();
    public ServiceNotifier notifier;
    public Foreground_Service serviceContext;
    public ServerConfig appState;
    public UpdateListener responseData;
    public LocationTracker locationManager;
    public LocationProvidersReceiver locationReceiver;
    public ProgressHolder preferences;
    /**
     * Volatile so a change made in onDestroy is seen by worker threads without locking.
     */
    public volatile boolean running;
    public ExecutorService workExecutor;
    public ExecutorService sendExecutor;
    public ExecutorService unregisterExecutor;
    public ExecutorService syncExecutor;
    public ExecutorService pendingExecutor;
    public ExecutorService retryExecutor;
    public Thread workerThread;
    public long lastUpdateTime;
    public long pendingSince;
    public volatile boolean pingRunning;
    public long lastPollTime;

    /**
     * Shutdown all execution resources during service destruction.
     */
    @Override
    public final void onDestroy()
    {
        // Cleared first so threads polling this volatile flag stop before their executors are shut
        // down below.
        running = false;
        cancelAlarm();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is swallowed so the rest of teardown still runs.
        try
        {
            // The location receiver is only unregistered while location permission is enabled in
            // the standby driver's state.
            if (appState.getStandbyDriver().permissions.locationEnabled)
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
        // A separate try block, so a failure unregistering the location receiver cannot skip this
        // one.
        try
        {
            ProgressHolder prefs = preferences;
            if (prefs != null)
            {
                unregisterReceiver(prefs);
            }
        }
        catch (IllegalArgumentException e)
        {
        }
        shutdownExecutor(workExecutor);
        shutdownExecutor(unregisterExecutor);
        shutdownExecutor(pendingExecutor);
        shutdownExecutor(retryExecutor);
        shutdownExecutor(sendExecutor);
        shutdownExecutor(syncExecutor);
        if (responseData != null)
        {
            responseData.release();
        }
        if (notifier != null)
        {
            // Runs on its own thread so onDestroy does not wait for the notifier command to
            // finish.
            new Thread(new ServiceCommand(this, 0)).start();
        }
        LocationTracker locMgr = locationManager;
        if (locMgr != null)
        {
            locMgr.stopUpdates();
        }
        OverlayWidget.hideWidget(this);
        // Called last, after all receivers, executors and updates owned by this service are
        // released.
        super.onDestroy();
    }

    public final class LocalBinder extends Binder
    {
    }

    public static ActivationHelper.HttpResult createRequest(Foreground_Service service, MessageQueue.Callback callback, ServerConfig appState)
    {
        return service.apiClient.buildRequest(service.serviceContext, callback, appState);
    }

    public static void startPingWorker(Foreground_Service service, ServerConfig appState)
    {
        // Each call overwrites the field, so it always refers to the most recently started worker.
        service.workerThread = new Thread(() -> createPingPacket(service, appState, false));
        service.workerThread.start();
    }

    public static void runServiceCall(Foreground_Service service, ServerConfig appState, MessageQueue.Callback callback)
    {
        ActivationHelper.HttpResult result = service.apiClient.execute(service.serviceContext,
                new ServiceCallTask(service, callback, appState, 5));
        // The result code is reported whether or not the call failed.
        service.handleFailure(result);
        service.reportResult(callback, result.code);
    }

    public static void runStateCall(Foreground_Service service, ServerConfig appState, MessageQueue.Callback callback)
    {
        ActivationHelper.HttpResult result = service.apiClient.execute(service.serviceContext,
                new ForegroundServiceCallable(service, appState, 1));
        service.handleFailure(result);
        service.reportResult(callback, result.code);
    }

    /**
     * Executes the call and, for a successful "fileInfo" request whose response yields entries,
     * requests a data refresh.
     */
    public static void runDataCall(Foreground_Service service, MessageQueue.Callback callback, ServerConfig appState)
    {
        // The resolved callback drives parsing and the request type check, while the original
        // callback is what gets executed and reported.
        MessageQueue.Callback resolved = service.resolveCallback(callback);
        ActivationHelper.HttpResult result = service.apiClient.execute(service.serviceContext,
                new ServiceCallTask(service, callback, appState, 4));
        // Entries are parsed only when handleFailure returns false and a body came back; either
        // way the code is reported.
        if (!service.handleFailure(result) && result.body != null)
        {
            service.reportResult(callback, result.code);
            ArrayList<ChatMessageItem> items = new ArrayList<>();
            List<Message2> messages = new ChatTaskProcessor(service.serviceContext).process(resolved, result.body, items);
            if (messages != null && !messages.isEmpty() && "fileInfo".equals(resolved.requestType))
            {
                service.requestRefresh(true, null);
            }
        }
        else
        {
            service.reportResult(callback, result.code);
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
    public static ActivationHelper.HttpResult createTaskConfirmRequest(Foreground_Service service, MessageQueue.Callback callback, ServerConfig appState)
    {
        // Integer division truncates milliseconds to seconds, e.g. taskId "42" and timestamp
        // 12345678 give "transport/task-confirm/42?remoteTime=12345".
        return service.apiClient.buildTaskConfirm(service.serviceContext, callback, appState,
                "transport/task-confirm/".concat(callback.taskId).concat("?").concat("remoteTime").concat("=").concat(String.valueOf(callback.timestamp / 1000L)),
                "queueSendReadStatusOrderV2_PUT");
    }

    public static void closeNotifier(Foreground_Service service)
    {
        service.notifier.close();
    }

    public static ActivationHelper.HttpResult createUploadRequest(Foreground_Service service, MessageQueue.Callback callback, ServerConfig appState)
    {
        return service.apiClient.buildUploadRequest(service.serviceContext, callback, appState);
    }

}
