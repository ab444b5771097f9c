/*
 * Sends one queued message to the server as a JSON POST or PUT and turns the outcome into an
 * ActivationHelper.HttpResult. call() checks its inputs and the network, builds the request
 * through the helper with the standby driver's access token, runs it synchronously on the helper's
 * HTTP client and maps the status to a result code and message. Depending on the status, the item
 * is removed from the helper's file queue. On every exit, the finally block publishes the result
 * and hands the item and a retry flag back to the helper.
 */
package app.ui;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import pl.renrovel.atrax_kt_mobile.R;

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
        Objects.requireNonNull(manager);
        // retry starts true and keeps that value on every return that does not reset it, including
        // the input checks and a 400 reply. The finally block passes it to finishQueueItem.
        boolean retry = true;
        ActivationHelper.HttpResult result = new ActivationHelper.HttpResult();
        try {
            if (queuePacket == null) {
                // Negative codes mark local failures where no server reply was read: -7 here, -100
                // for missing settings, and -5 for I/O errors.
                result.statusCode = -7;
                result.message = context.getString(R.string.http_connectionError) + " (queuePacket == null)";
                LogFiles.logMessage("(getDataByApiCommand_POST_PUT) " + result.message, null);
                return result;
            }

            if (credentials == null || command == null || command.isEmpty() || methodName == null) {
                result.statusCode = -100;
                result.message = context.getString(R.string.http_connectionError) + " (recLP == null || cmd == null || cmd.isEmpty() || methodName == null)";
                LogFiles.logMessage("(getDataByApiCommand_POST_PUT) " + result.message, null);
                return result;
            }

            // result is passed to the check and returned as it stands when the check fails, with
            // retry turned off.
            if (!JsonHelper.InstanceHolder.instance.checkNetworkConnection(context, result)) {
                retry = false;
                return result;
            }

            Request.Builder requestBuilder = manager.newRequestBuilder(
                    credentials,
                    "/api/" + command,
                    credentials.getStandbyDriver().accessToken,
                    "application/json");

            // Only 0 selects POST; any other value sends PUT. An item without data (the order read
            // confirmation) goes with an empty body.
            String payload = queuePacket.data == null ? "" : queuePacket.data;
            if (method == 0) {
                requestBuilder.method("POST", RequestBody.create(ActivationHelper.JSON, payload));
            } else {
                requestBuilder.method("PUT", RequestBody.create(ActivationHelper.JSON, payload));
            }
            var request = requestBuilder.build();

            // Execute the request and read the response body
            String responseStr = "";
            result.message = "";
            try {
                Call call = manager.httpClient.newCall(request);
                Response response = call.execute();
                result.statusCode = response.code();
                // Any status other than 503 marks the server available, and a 503 marks it
                // unavailable.
                manager.setServerAvailable(context, result.statusCode != HttpURLConnection.HTTP_UNAVAILABLE);
                // respDataMap holds the raw body under RECEIVED_DATA for any status, and stays
                // empty when there is no body. On success it is rebuilt further down.
                result.respDataMap = new HashMap<>();
                if (response.body() != null) {
                    responseStr = response.body().string();
                    result.body = responseStr;
                    result.respDataMap.put("RECEIVED_DATA", result.body);
                }
            } catch (IOException e) {
                result.statusCode = -5;
                // The log line is written before result.message is set, so it shows the message as
                // it was before the failure.
                LogFiles.logMessage(String.format("(getDataByApiCommand_POST_PUT:response.body().string()) methodName = %s, code = %d, msg = %s, excptMsg = ", methodName, result.statusCode, result.message), e);
                result.body = null;
                result.message = context.getString(R.string.http_connectionError) + e.toString();
                // A timeout also marks the server unavailable and replaces the generic message
                // with the connection-failed and timeout texts.
                if (e instanceof SocketTimeoutException) {
                    manager.setServerAvailable(context, false);
                    result.message = context.getString(R.string.http_connectionFailed) + "\n" + context.getString(R.string.http_connectionTimeOut);
                }
                retry = false;
                return result;
            }

            if (result.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {               // 400 Bad Request
                LogFiles.logMessage("(getDataByApiCommand_POST_PUT:resp HTTP_REP__BAD_REQUEST) " + result.statusCode + responseStr, null);
                result.message = context.getString(R.string.http_badRequest);
                // A 400 reply drops the item from the queue but leaves retry true.
                queuePacket = manager.fileQueue.removeQueueItem(queuePacket);
                return result;
            }

            // A 500 reply also drops the item, with retry off.
            if (result.statusCode == 500 ) {	                                           // 500 Internal Server Error
                retry = false;
                LogFiles.logMessage("(getDataByApiCommand_POST_PUT:resp) " + result.statusCode + responseStr, null);
                result.message = context.getString(R.string.http_connectionError) + result.statusCode;
                queuePacket = manager.fileQueue.removeQueueItem(queuePacket);
                return result;
            }

            if (!( result.statusCode == HttpURLConnection.HTTP_OK       ||               // 200 OK
                   result.statusCode == HttpURLConnection.HTTP_CREATED  ||               // 201 Created
                   result.statusCode == HttpURLConnection.HTTP_ACCEPTED )) {             // 202 Accepted
                // Other non-success codes, such as 404, leave the item in the queue.
                // isRetryableStatus decides whether it is retried.
                retry = manager.isRetryableStatus(result.statusCode);
                LogFiles.logMessage("(getDataByApiCommand_POST_PUT:resp) " + result.statusCode + responseStr, null);
                result.message = context.getString(R.string.http_connectionError) + result.statusCode;
                return result;
            }

            // For 200, 201 and 202, RECEIVED_DATA is the body, or "" when the response had none.
            result.respDataMap = new HashMap<>();
            result.respDataMap.put("RECEIVED_DATA", responseStr);

            queuePacket = manager.fileQueue.removeQueueItem(queuePacket);  // the sent item leaves the queue
            // Any accepted success code is reported as 200. For example, a 201 Created reaches
            // callers as 200.
            result.statusCode = HttpURLConnection.HTTP_OK;
            result.message = "";
            return result;
        } finally {
            // finishQueueItem receives the value removeQueueItem returned if the item was removed.
            // Otherwise it receives the original item, which is null in the -7 case.
            manager.publishResult(result);
            manager.finishQueueItem(queuePacket, retry);
        }
    }
}
