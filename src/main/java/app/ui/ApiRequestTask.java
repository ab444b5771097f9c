package app.ui;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Callable;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Sends one queued payload to "/api/" + command and returns an ActivationHelper.HttpResult. On
 * every return inside the try, the finally publishes the result and passes the queue item and the
 * retry flag to the manager.
 */
public final class ApiRequestTask implements Callable {

    public final ActivationHelper manager;
    public final Context context;
    public final MessageQueue.QueueItem queuePacket;
    public final int method;
    public final ServerConfig credentials;
    public final String command;
    public final String methodName;

    public ApiRequestTask(ActivationHelper manager, Context context, MessageQueue.QueueItem queuePacket, int method, ServerConfig credentials, String command, String methodName) {
        this.manager = manager;
        this.context = context;
        this.queuePacket = queuePacket;
        this.method = method;
        this.credentials = credentials;
        this.command = command;
        this.methodName = methodName;
    }

    @Override
    public final Object call() {
        MessageQueue.QueueItem queuePacket = this.queuePacket;
        // This check sits before the try, so a null manager throws without reaching the finally.
        Objects.requireNonNull(manager);
        // Stays true unless a path below clears it. The -7 and -100 validation returns leave it
        // true.
        boolean retry = true;
        ActivationHelper.HttpResult result = new ActivationHelper.HttpResult();
        try {
            if (queuePacket == null) {
                result.code = -7;
                result.errorMessage = context.getString(R.string.http_connectionError) + " (queuePacket == null)";
                LogFiles.logMessage("(getDataByApiCommand_POST_PUT) " + result.errorMessage, null);
                return result;
            }

            if (credentials == null || command == null || command.isEmpty() || methodName == null) {
                result.code = -100;
                result.errorMessage = context.getString(R.string.http_connectionError) + " (recLP == null || cmd == null || cmd.isEmpty() || methodName == null)";
                LogFiles.logMessage("(getDataByApiCommand_POST_PUT) " + result.errorMessage, null);
                return result;
            }

            if (!NetworkUtils.Connectivity.INSTANCE.isConnected(context, result)) {
                retry = false;
                return result;
            }

            ApiRequest.Builder requestBuilder = manager.createRequest(
                    credentials,
                    "/api/" + command,
                    credentials.getStandbyDriver().accessToken,
                    "application/json");

            // Only 0 selects POST; any other value sends PUT.
            if (method == 0) {
                requestBuilder.setMethod("POST", RequestBodies.createBody(queuePacket.payload));
            } else {
                requestBuilder.setMethod("PUT", RequestBodies.createBody(queuePacket.payload));
            }
            var request = requestBuilder.build();

            // Execute the request and read the response body
            String responseStr = "";
            result.errorMessage = "";
            try {
                HttpCall call = (HttpCall) manager.dataUploader.newCall(request);
                HttpResponse response = call.execute();
                result.code = response.code;
                // Only a 503 marks the service unavailable. Every other received status, 4xx and
                // 500 included, marks it available.
                manager.setServiceAvailable(context, result.code != HttpURLConnection.HTTP_UNAVAILABLE);
                result.data = new HashMap<>();
                if (response.body != null) {
                    responseStr = response.body.readText();
                    result.receivedData = responseStr;
                    result.data.put("RECEIVED_DATA", result.receivedData);
                }
            } catch (IOException e) {
                result.code = -5;
                LogFiles.logMessage(String.format("(getDataByApiCommand_POST_PUT:response.body().string()) methodName = %s, code = %d, msg = %s, excptMsg = ", methodName, result.code, result.errorMessage), e);
                result.receivedData = null;
                result.errorMessage = context.getString(R.string.http_connectionError) + e.toString();
                // A timeout is also an IOException, so it keeps code -5 but gets its own message
                // and marks the service unavailable.
                if (e instanceof SocketTimeoutException) {
                    manager.setServiceAvailable(context, false);
                    result.errorMessage = context.getString(R.string.http_connectionFailed) + "\n" + context.getString(R.string.http_connectionTimeOut);
                }
                retry = false;
                return result;
            }

            // A 400 removes the item but keeps retry true, while a 500 removes it and clears
            // retry.
            if (result.code == HttpURLConnection.HTTP_BAD_REQUEST) {               // 400 Bad Request
                LogFiles.logMessage("(getDataByApiCommand_POST_PUT:resp HTTP_REP__BAD_REQUEST) " + result.code + responseStr, null);
                result.errorMessage = context.getString(R.string.http_badRequest);
                queuePacket = manager.messageQueue.removeQueueItem(queuePacket);
                return result;
            }

            if (result.code == 500 ) {	                                           // 500 Internal Server Error
                retry = false;
                LogFiles.logMessage("(getDataByApiCommand_POST_PUT:resp) " + result.code + responseStr, null);
                result.errorMessage = context.getString(R.string.http_connectionError) + result.code;
                queuePacket = manager.messageQueue.removeQueueItem(queuePacket);
                return result;
            }

            if (!( result.code == HttpURLConnection.HTTP_OK       ||               // 200 OK
                   result.code == HttpURLConnection.HTTP_CREATED  ||               // 201 Created
                   result.code == HttpURLConnection.HTTP_ACCEPTED )) {             // 202 Accepted
                // Any other status, including 2xx codes besides 200, 201 and 202, leaves the item
                // queued and lets the manager decide whether to retry.
                retry = manager.isRetryableStatus(result.code);
                LogFiles.logMessage("(getDataByApiCommand_POST_PUT:resp) " + result.code + responseStr, null);
                result.errorMessage = context.getString(R.string.http_connectionError) + result.code;
                return result;
            }

            // The map is rebuilt so that a response with no body still gets a RECEIVED_DATA entry,
            // holding "".
            result.data = new HashMap<>();
            result.data.put("RECEIVED_DATA", responseStr);

            queuePacket = manager.messageQueue.removeQueueItem(queuePacket);  // the sent item leaves the queue
            // A 201 or 202 is reported to callers as 200.
            result.code = HttpURLConnection.HTTP_OK;
            result.errorMessage = "";
            return result;
        } finally {
            manager.publishResult(result);
            // When the item was removed, this gets the value returned by removeQueueItem;
            // otherwise it gets the original item, which may be null.
            manager.finishQueueItem(queuePacket, retry);
        }
    }
}
