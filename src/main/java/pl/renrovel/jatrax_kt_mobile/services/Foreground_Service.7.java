package pl.renrovel.jatrax_kt_mobile.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import app.ui.ActivationHelper;
import app.ui.DialogHelper;
import app.ui.FileIdInjector;
import app.ui.FileUploadCallable;
import app.ui.MessageProcessor;
import app.ui.MessageQueue;
import app.ui.ServerConfig;
import app.ui.ServiceCallTask;
import app.ui.ServiceTask;
import app.SseChannel;
import app.ui.SseRegistrationTask;
import app.ui.UpdateListener;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

public class Foreground_Service extends Service {

    public static final String WAKE_UP_FLAG_KEY = "pl.renrovel.atrax_kt_mobile".concat("_wakeUpFlag");

    public long lastRequestTime;

    public ExecutorService executor;

    public volatile boolean channelBusy;

    public long lastPollTime;

    public long lastActivityTime;

    public volatile boolean sleeping = false;

    public volatile boolean autoTimeWarningShown = false;

    public UpdateListener responseData;

    // SSE connection
    public SseChannel connection;

    public Foreground_Service serviceContext;

    public long lastCheckTime;

    public boolean helper;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so posted tasks run
     * on that thread.
     */
    public final Handler handler = new Handler();

    public ActivationHelper apiClient = ActivationHelper.getInstance();

    public MessageQueue configLoader = MessageQueue.getInstance();

    public final class LocalBinder extends Binder {}

    public static void markWarningShown(Foreground_Service service, DialogHelper dialog) {
        Objects.requireNonNull(service);
        dialog.markShown();
        // elapsedRealtime is monotonic and ignores wall-clock changes, which matters when the user
        // is sent to the date settings.
        service.lastPollTime = SystemClock.elapsedRealtime();
        service.autoTimeWarningShown = false;
    }

    public static void openDateSettings(Foreground_Service service, DialogHelper dialog) {
        // The warning is marked handled before the settings screen opens.
        markWarningShown(service, dialog);
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        // Starting an activity from a Service context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.serviceContext.startActivity(intent);
    }

    public static void startChannel(Foreground_Service service) {
        ActivationHelper.HttpResult response =
            service.apiClient.request(service.serviceContext, new SseRegistrationTask(service));
        if (response.statusCode == 200) {
            // The previous connection is kept unless registration returns 200.
            service.connection = (SseChannel) response.data.get("SSE_CHANNEL");
        }
        // Every registration response goes through auth-error handling, whatever its status.
        service.handleAuthError(response);
        if (!service.sleeping) service.timeUtil.sleep(5000);
        // This is cleared only after the optional 5000 ms wait, so channelBusy stays set during
        // it.
        service.channelBusy = false;
    }

    /**
     * Sends a queued message through a service call task (mode 2) and reports the result.
     *
     * @param user    user configuration for authentication
     * @param item     queued message to send
     */
    public static void replyWithRetry(Foreground_Service service, ServerConfig user,
                                MessageQueue.QueueItem item) {
        ActivationHelper.HttpResult response = service.apiClient.request(
            service.serviceContext,
            new ServiceCallTask(service, item, user, 2));
        // Auth errors are handled before the status reaches onRefreshResult; the sibling methods
        // keep the same order and differ only in mode.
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
        ActivationHelper.HttpResult response = service.apiClient.request(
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
        ActivationHelper.HttpResult response = service.apiClient.request(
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
        // msg is taken from item before the upload; if it is null, the window-update and file-ID
        // steps are skipped, but the refresh result is still reported.
        MessageQueue.QueueItem msg = service.cloneData(item);

        ActivationHelper.HttpResult response =
            service.apiClient.request(
                service.serviceContext,
                new FileUploadCallable(service, item, user));
        // Follow-up handling runs only when handleAuthError returns false for this response.
        if (!service.handleAuthError(response) && msg != null) {
            if (msg.updateMessageWindow) {
                // The follow-up ServiceTask runs 1500 ms later on handler, so onRefreshResult
                // below is called before it.
                service.handler.postDelayed(
                    new ServiceTask(service, response, msg, 0), 1500L);
            } else if (response.statusCode == 200) {
                String dataForCallback = msg.dataForCallback;
                if (dataForCallback != null && !dataForCallback.isEmpty()) {
                    String fileId = null;
                    Map data = response.data;
                    if (data != null) {
                        fileId = (String) data.get("RECEIVED_DATA");
                    }
                    // The file ID is injected only for the report-attachment callback command and
                    // a non-null ID; other callbacks ignore RECEIVED_DATA.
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
        // Only a 200 sets status 1; other codes leave the item unchanged.
        if (response.statusCode == 200) {
            service.updateMessageStatus(item, 1);
        }
    }

    public static ActivationHelper.HttpResult buildRequest(Foreground_Service service, MessageQueue.QueueItem item) {
        Objects.requireNonNull(service);
        MessageProcessor processor = new MessageProcessor(service);
        // item must be non-null, since item.message is read without a check.
        return processor.processMessage(item.message);
    }

    public static void handleAttachmentData(Foreground_Service service, ActivationHelper.HttpResult response,
            MessageQueue.QueueItem item) {
        Objects.requireNonNull(service);
        // Only a 200 sets status 1; other codes leave the item unchanged.
        if (response.statusCode == 200) {
            service.updateMessageStatus(item, 1);
        }
    }
}
