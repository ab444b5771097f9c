package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

/**
 * The app's HTTP client on OkHttp (the log texts call it "OkHttp_helper"). Requests go to
 * {@code serverAddress + ":" + port} of the ServerConfig passed in; relative commands go under
 * "/api/", and the HTTP verb of a command is the suffix of its methodName ("whoami_GET"). Requests
 * carry "Authorization: Bearer &lt;access token of the standby driver&gt;" and run through
 * {@link TokenRefreshInterceptor}. Results come back as {@link HttpResult}: on success the raw body
 * String under "RECEIVED_DATA" of {@link HttpResult#respDataMap}. Network I/O runs on the
 * calling thread.
 * <p>
 * Endpoints the rest of the code names nowhere, chosen here (the stand-in server serves these):
 * <ul>
 * <li>login: POST /api/login, JSON {"login","password"}, answers 200 {"access_token","refresh_token"}
 * or 400 with the error text as body (e.g. "Bad credentials"); no bearer.</li>
 * <li>token refresh: POST /api/token/refresh, JSON {"refresh_token"}, answers 200
 * {"access_token","refresh_token"} or 400 when the refresh token expired; no bearer.</li>
 * <li>server time: GET /api/time, answers {"time": ms}; no bearer.</li>
 * <li>RODO submit (queue type 7): POST /api/rodo, body the packet
 * [{"name":"RODO","acceptedTimestamp":s}], answers 200.</li>
 * <li>chat out (type 3): POST /api/chat/out, body the message JSON, answers 200.</li>
 * <li>read receipt (type 6): POST /api/chat/read, body the receipt JSON, answers 200.</li>
 * <li>ping upload (type 4): POST /api/pings, body the JSON array of pings, answers 200.</li>
 * <li>download: POST /api/download/binary, JSON {"fileId","path"} (fileId of the item or of the
 * "data" of its payload, path its fileNameWPath), answers 200 with the file bytes; with
 * "Range: bytes=N-" it answers 206 with the rest, or 416.</li>
 * <li>logout (type 8): POST /api/logout with the item's payload as body (empty), answers 200.</li>
 * </ul>
 */
public final class ActivationHelper {

    public static final class InstanceHolder {
        public static final ActivationHelper instance = new ActivationHelper();
    }

    public static ActivationHelper getInstance() {
        return InstanceHolder.instance;
    }

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Without the interceptor: login, token refresh and server time, which must not recurse, and
     * the login requests of a driver not yet in the global config (see clientFor).
     */
    private final OkHttpClient plainClient = new OkHttpClient();
    public final OkHttpClient httpClient = plainClient.newBuilder().addInterceptor(new TokenRefreshInterceptor()).build();
    public final MessageQueue fileQueue = MessageQueue.InstanceHolder.instance;

    /**
     * Result of one request: an HTTP status or a negative local code, a message ("" on success),
     * the data map ("RECEIVED_DATA", "fileNameWithPath", "messageId", "fileSize", "SSE_CHANNEL")
     * and the raw body.
     */
    public static final class HttpResult {
        public int statusCode;
        public String message = "";
        public HashMap<String, Object> respDataMap;
        public String body;
    }

    public Request.Builder newRequestBuilder(ServerConfig config, String path, String accessToken, String accept) {
        Request.Builder builder = new Request.Builder().url(config.serverAddress + ":" + config.port + path);
        if (accessToken != null && !accessToken.isEmpty()) {
            builder.header("Authorization", "Bearer " + accessToken);
        }
        if (accept != null) {
            builder.header("Accept", accept);
        }
        return builder;
    }

    /** Runs the task on this thread; a failure or a missing result becomes -100. */
    public HttpResult executeCallable(Context context, Callable<?> task) {
        HttpResult result = new HttpResult();
        try {
            Object value = task.call();
            if (value instanceof HttpResult) {
                return (HttpResult) value;
            }
            result.message = context.getString(R.string.internalError_colon) + " (result == null)";
        } catch (Exception e) {
            LogFiles.logMessage("(executeCallable) ", e);
            result.message = context.getString(R.string.internalError_colon) + " " + e;
        }
        result.statusCode = -100;
        return result;
    }

    /** A command without body, e.g. "whoami" with "whoami_GET". */
    public HttpResult sendRequest(Context context, ServerConfig config, String command, String methodName) {
        HttpResult result = new HttpResult();
        if (config == null || command == null || command.isEmpty() || methodName == null) {
            result.statusCode = -100;
            result.message = context.getString(R.string.http_connectionError) + " (recLP == null || cmd == null || cmd.isEmpty() || methodName == null)";
            LogFiles.logMessage("(getDataByApiCommand) " + result.message, null);
            return result;
        }
        if (!JsonHelper.InstanceHolder.instance.checkNetworkConnection(context, result)) {
            return result;
        }
        Request.Builder builder = newRequestBuilder(config, "/api/" + command, config.getStandbyDriver().accessToken, "application/json");
        String verb = verbOf(methodName);
        if (!"GET".equals(verb)) {
            builder.method(verb, RequestBody.create(null, new byte[0]));
        }
        return call(context, clientFor(config), builder.build(), methodName, result);
    }

    /**
     * The interceptor sends and refreshes the token of the global config's standby driver. A
     * driver being logged in (a second driver, or another login) is not that one yet, so the
     * requests of its login go without the interceptor and carry its own token.
     */
    private OkHttpClient clientFor(ServerConfig config) {
        return config.getStandbyDriver().login.equals(AtraxKT.serverConfig.getStandbyDriver().login) ? httpClient : plainClient;
    }

    /** Sends the item's payload to the command with the verb of methodName (POST, else PUT). */
    public HttpResult sendRequest(Context context, MessageQueue.QueueItem item, ServerConfig config, String command, String methodName) {
        int method = "POST".equals(verbOf(methodName)) ? 0 : 1;
        return executeCallable(context, new ApiRequestTask(this, context, item, method, config, command, methodName));
    }

    /** Queue packets whose endpoint only this client knows: 3 chat out, 6 read receipt, 7 RODO. */
    public HttpResult submitPacket(Context context, MessageQueue.QueueItem item, ServerConfig config) {
        String command;
        switch (item.type) {
            case 3:
                command = "chat/out";
                break;
            case 6:
                command = "chat/read";
                break;
            case 7:
                command = "rodo";
                break;
            default:
                HttpResult result = new HttpResult();
                result.statusCode = -100;
                result.message = context.getString(R.string.http_connectionError) + " (packet type " + item.type + ")";
                LogFiles.logMessage("(submitPacket) " + result.message, null);
                return result;
        }
        return sendRequest(context, item, config, command, "submitPacket_POST");
    }

    /** Sends the collected pings; on 200 (or a refusing 400) they leave the bulk queue. */
    public HttpResult upload(Context context, HashSet<JSONObject> pings, String json, ServerConfig config) {
        HttpResult result = new HttpResult();
        if (!JsonHelper.InstanceHolder.instance.checkNetworkConnection(context, result)) {
            return result;
        }
        Request request = newRequestBuilder(config, "/api/pings", config.getStandbyDriver().accessToken, "application/json")
                .post(RequestBody.create(JSON, json)).build();
        call(context, httpClient, request, "api_pings_POST", result);
        if (result.statusCode == 200 || result.statusCode == 400) {
            fileQueue.removeFromBulkQueue(config, pings);
        }
        return result;
    }

    public HttpResult fetchTachoData(Context context, ServerConfig config) {
        return executeCallable(context, new ApiCallTask(this, context, config, 0));
    }

    /** Logs the standby driver in with login and password and keeps the new tokens on it. */
    public HttpResult login(Context context, ServerConfig config) {
        HttpResult result = new HttpResult();
        if (!JsonHelper.InstanceHolder.instance.checkNetworkConnection(context, result)) {
            return result;
        }
        AppSettings driver = config.getStandbyDriver();
        JSONObject body = new JSONObject();
        try {
            body.put("login", driver.login);
            body.put("password", driver.pass);
        } catch (JSONException e) {
            result.statusCode = -4;
            result.message = context.getString(R.string.internalError_colon) + " " + e;
            return result;
        }
        Request request = newRequestBuilder(config, "/api/login", null, "application/json")
                .post(RequestBody.create(JSON, body.toString())).build();
        call(context, plainClient, request, "login", result);
        if (result.statusCode == 200) {
            readTokens(context, driver, result);
        } else if (result.statusCode == 400 && result.body != null && !result.body.trim().isEmpty()) {
            result.message = result.body.trim();
        }
        return result;
    }

    /**
     * After a successful login, sets the server time used by toServerTime. Returns 0 when the time
     * is set (or, with skipIfSynced, already known); otherwise the failure is written into
     * loginResult and a non-zero value returned.
     */
    public long checkServerTime(Context context, HttpResult loginResult, boolean skipIfSynced) {
        if (loginResult.statusCode != 200) {
            return -1L;
        }
        if (skipIfSynced && AtraxKT.serverTimeMillis != 0L) {
            return 0L;
        }
        HttpResult result = new HttpResult();
        call(context, plainClient, newRequestBuilder(AtraxKT.serverConfig, "/api/time", null, "application/json").build(), "checkServerTime", result);
        if (result.statusCode == 200) {
            try {
                AtraxKT.serverTimeMillis = new JSONObject(result.body).getLong("time");
                AtraxKT.serverTimeElapsedRealtime = android.os.SystemClock.elapsedRealtime();
                return 0L;
            } catch (JSONException e) {
                LogFiles.logMessage("(checkServerTime:JSONObject parse) ", e);
                result.statusCode = -4;
                result.message = context.getString(R.string.internalError_colon) + " " + e;
            }
        }
        loginResult.statusCode = result.statusCode;
        loginResult.message = result.message;
        return -1L;
    }

    /** Exchanges the refresh token for a new pair and saves it; 400 means the refresh token expired. */
    public HttpResult refreshTokens(Context context, ServerConfig config) {
        HttpResult result = new HttpResult();
        AppSettings driver = config.getStandbyDriver();
        JSONObject body = new JSONObject();
        try {
            body.put("refresh_token", driver.refreshToken);
        } catch (JSONException e) {
            result.statusCode = -4;
            result.message = context.getString(R.string.internalError_colon) + " " + e;
            return result;
        }
        Request request = newRequestBuilder(config, "/api/token/refresh", null, "application/json")
                .post(RequestBody.create(JSON, body.toString())).build();
        call(context, plainClient, request, "refreshTokens", result);
        if (result.statusCode == 200) {
            if (readTokens(context, driver, result)) {
                saveSession(context, config);
            }
        } else if (result.statusCode == 400) {
            result.message = context.getString(R.string.http_refreshTokenExpired);
        }
        return result;
    }

    /** Stores the standby driver's refresh token in its settings, as JsonHelper.saveSettings does. */
    public void saveSession(Context context, ServerConfig config) {
        AppSettings driver = config.getStandbyDriver();
        if (context == null || driver.login == null || driver.login.isEmpty()) {
            return;
        }
        JsonHelper.InstanceHolder.instance.saveStringPref(context, driver.withConfigSuffix(driver.login), "refreshToken",
                new DataCodec(4).encode(driver.refreshToken));
    }

    /** Puts the driver logged in on source into the same slot of target. */
    public void applySession(ServerConfig source, ServerConfig target, boolean makeActive) {
        if (source.activeDriver == 0) {
            target.driver1 = source.getStandbyDriver();
        } else {
            target.driver2 = source.getStandbyDriver();
        }
        if (makeActive) {
            target.activeDriver = source.activeDriver;
        }
    }

    /** Records whether the server answers, telling the main screen when that changes. */
    public void setServerAvailable(Context context, boolean available) {
        if (AtraxKT.serverConfig.online.getAndSet(available) != available && context != null) {
            Intent intent = new Intent("ACTION_UPDATE_CONNECTION_STATUS");
            intent.putExtra("PARAM_ACTION_UPDATE_CONNECTION_STATUS_DATA", available);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /** A request that got no answer (-5) marks the server unavailable. */
    public void publishResult(HttpResult result) {
        if (result.statusCode == -5) {
            setServerAvailable(AtraxKT.appContext, false);
        }
    }

    /** Whether a failed status counts as one of an item's attempts (502-504 say nothing about it). */
    public boolean isRetryableStatus(int statusCode) {
        return statusCode != HttpURLConnection.HTTP_BAD_GATEWAY
                && statusCode != HttpURLConnection.HTTP_UNAVAILABLE
                && statusCode != HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
    }

    /**
     * Releases a sent queue item (null when it already left the queue) for the next dispatch;
     * countAttempt adds one to the retries after which the dispatcher drops it.
     */
    public void finishQueueItem(MessageQueue.QueueItem item, boolean countAttempt) {
        if (item == null) {
            return;
        }
        if (countAttempt) {
            item.retryCount++;
        }
        item.inProgress = false;
    }

    /** Asks the main screen to log the driver in again, with this message. */
    public void notifyUser(Context context, String message) {
        Intent intent = new Intent("ACTION_RELOGIN_REQUIRED");
        intent.putExtra("PARAM_ACTION_UPDATE_MESSAGES_VALUE", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** A file from "download/binary" (methodName "download/binary_POST"), see download. */
    public HttpResult downloadFile(Context context, MessageQueue.QueueItem item, ServerConfig config, String methodName,
            LoginRequestBuilder.UpdateSettings settings) {
        return executeCallable(context, new BinaryDownloadTask(this, context, item, config, methodName, settings));
    }

    /** A GET of an absolute URL, saved as dir/fileName or returned under "RECEIVED_DATA". */
    public HttpResult downloadFile(Context context, String url, String dir, String fileName, boolean saveToDisk,
            boolean includeResponseData) {
        return executeCallable(context, new UrlDownloadTask(this, context, url, fileName, dir, saveToDisk, includeResponseData));
    }

    /**
     * Downloads the item's file. By fileType: "updateFilesToDisk" goes to the update directory and
     * resumes a partial download per settings; "fileToDiskCurrentDir" goes to the internal
     * directory; "fileInfo", "orderAttachment" and "orderV2Attachment" go to the driver's
     * usr_data/&lt;login&gt;/files ("fileNameWithPath", "fileSize", and for chat files "messageId");
     * any other type returns the body under "RECEIVED_DATA". A refused resume (416) starts over
     * once, as attempt 1. The item is then released for the next dispatch; an answer other than
     * 200 counts as one of its attempts, as does an item that fails here (-4), such as a file that
     * can't be saved.
     */
    public HttpResult download(Context context, MessageQueue.QueueItem item, int attempt, ServerConfig config, String command,
            String methodName, LoginRequestBuilder.UpdateSettings settings) {
        HttpResult result = transfer(context, item, attempt, config, command, methodName, settings);
        finishQueueItem(item, result.statusCode == -4 || result.statusCode > 0 && result.statusCode != 200 && isRetryableStatus(result.statusCode));
        return result;
    }

    private HttpResult transfer(Context context, MessageQueue.QueueItem item, int attempt, ServerConfig config, String command,
            String methodName, LoginRequestBuilder.UpdateSettings settings) {
        HttpResult result = new HttpResult();
        if (item == null || config == null) {
            result.statusCode = -100;
            result.message = context.getString(R.string.http_connectionError) + " (item == null || recLP == null)";
            return result;
        }
        if (!JsonHelper.InstanceHolder.instance.checkNetworkConnection(context, result)) {
            return result;
        }
        result.message = "";
        JSONObject payload = null;
        JSONObject data = null;
        JSONObject body = new JSONObject();
        try {
            if (item.data != null && !item.data.isEmpty()) {
                payload = new JSONObject(item.data);
                Object value = payload.opt("data");
                data = value instanceof JSONObject ? (JSONObject) value : value != null ? new JSONObject(value.toString()) : null;
            }
            String fileId = item.fileId;
            if ((fileId == null || fileId.isEmpty()) && data != null) {
                fileId = data.optString("fileId");
            }
            body.put("fileId", fileId == null ? "" : fileId);
            body.put("path", item.fileNameWPath);
        } catch (JSONException e) {
            LogFiles.logMessage("(download:JSONObject parse) ", e);
            result.statusCode = -4;
            result.message = context.getString(R.string.internalError_colon) + " " + e;
            return result;
        }
        String type = item.fileType == null ? "" : item.fileType;
        String dir = null;
        String name = Uri.parse(item.fileNameWPath).getLastPathSegment();
        boolean uniqueName = false;
        switch (type) {
            case "updateFilesToDisk":
                dir = LoginRequestBuilder.getUpdateDir().toString();
                break;
            case "fileToDiskCurrentDir":
                dir = LogFiles.internalDir;
                break;
            case "fileInfo":
            case "orderAttachment":
            case "orderV2Attachment":
                dir = LogFiles.internalDir + AtraxKT.pathSeparator + "usr_data" + AtraxKT.pathSeparator + item.userLogin
                        + AtraxKT.pathSeparator + "files";
                // Only the name's last part, so the file stays in the driver's folder.
                name = new File(data != null && !data.optString("fileName").isEmpty() ? data.optString("fileName")
                        : !item.fileName.isEmpty() ? item.fileName : body.optString("fileId")).getName();
                uniqueName = true;
                break;
        }
        boolean resume = dir != null && settings != null && settings.resumable && settings.resumableLength > 0L && attempt == 0;
        Request.Builder builder = newRequestBuilder(config, "/api/" + command, config.getStandbyDriver().accessToken, null)
                .method(verbOf(methodName), RequestBody.create(JSON, body.toString()));
        if (resume) {
            builder.header("Range", "bytes=" + settings.resumableLength + "-");
        }
        JsonHelper prefs = JsonHelper.InstanceHolder.instance;
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            result.statusCode = response.code();
            setServerAvailable(context, result.statusCode != HttpURLConnection.HTTP_UNAVAILABLE);
            if (result.statusCode == 416 && resume) {
                new File(dir, name).delete();
                return transfer(context, item, attempt + 1, config, command, methodName, settings);
            }
            if (result.statusCode == 200 || result.statusCode == 206) {
                result.respDataMap = new HashMap<>();
                if (dir == null) {
                    result.body = response.body() != null ? response.body().string() : "";
                    result.respDataMap.put("RECEIVED_DATA", result.body);
                } else {
                    boolean append = result.statusCode == 206;
                    if (settings != null && response.body() != null) {
                        long total = (append ? settings.resumableLength : 0L) + response.body().contentLength();
                        prefs.saveStringPref(context, "update_cfg", settings.resumedVersionKey, settings.version);
                        prefs.saveStringPref(context, "update_cfg", settings.resumedSizeKey, String.valueOf(total));
                        prefs.saveStringPref(context, "update_cfg", settings.resumedDateKey, String.valueOf(System.currentTimeMillis()));
                    }
                    String path = downloadFileAndSaveToDisk(context, append, uniqueName, true, name, dir, response);
                    long size = new File(path).length();
                    if (settings != null) {
                        prefs.saveStringPref(context, "update_cfg", settings.cachedVersionKey, settings.version);
                        prefs.saveLongPref(context, "update_cfg", settings.cachedSizeKey, size);
                        prefs.removePref(context, "update_cfg", settings.resumedVersionKey);
                        prefs.removePref(context, "update_cfg", settings.resumedSizeKey);
                        prefs.removePref(context, "update_cfg", settings.resumedDateKey);
                    }
                    result.body = "";
                    result.respDataMap.put("fileNameWithPath", path);
                    result.respDataMap.put("fileSize", Long.valueOf(size));
                    if (payload != null && "fileInfo".equals(type)) {
                        result.respDataMap.put("messageId", payload.optString("id"));
                    }
                }
                result.statusCode = 200;
            } else {
                result.body = response.body() != null ? response.body().string() : "";
                LogFiles.logMessage("(" + methodName + ":resp) " + result.statusCode + result.body, null);
                result.message = result.statusCode == 400 ? context.getString(R.string.http_badRequest)
                        : context.getString(R.string.http_connectionError) + result.statusCode;
            }
        } catch (FileNotFoundException e) {
            // The server answered; its file can't be saved here.
            LogFiles.logMessage("(" + methodName + ":save) ", e);
            result.statusCode = -4;
            result.message = context.getString(R.string.internalError_colon) + " " + e;
        } catch (IOException e) {
            failed(context, methodName, result, e);
        }
        publishResult(result);
        return result;
    }

    /**
     * Writes the response body to fileDir/fileName and returns the path. append continues a
     * partial file; uniqueName picks "name(1).ext" and so on instead of replacing another file;
     * createDir creates missing directories.
     */
    public String downloadFileAndSaveToDisk(Context context, boolean append, boolean uniqueName, boolean createDir, String fileName,
            String fileDir, Response response) throws IOException {
        File dir = new File(fileDir);
        if (createDir && !dir.isDirectory() && !dir.mkdirs()) {
            throw new FileNotFoundException("cannot create " + fileDir);
        }
        File file = new File(dir, fileName);
        if (uniqueName && !append) {
            int dot = fileName.lastIndexOf('.');
            String base = dot > 0 ? fileName.substring(0, dot) : fileName;
            String extension = dot > 0 ? fileName.substring(dot) : "";
            for (int i = 1; file.exists(); i++) {
                file = new File(dir, base + "(" + i + ")" + extension);
            }
        }
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("response without body");
        }
        try (BufferedSink sink = Okio.buffer(append ? Okio.appendingSink(file) : Okio.sink(file))) {
            sink.writeAll(body.source());
        }
        return file.getAbsolutePath();
    }

    private static String verbOf(String methodName) {
        return methodName.substring(methodName.lastIndexOf('_') + 1);
    }

    /** Reads the token pair of a 200 answer into the driver; a bad body becomes -4. */
    private boolean readTokens(Context context, AppSettings driver, HttpResult result) {
        try {
            JSONObject tokens = new JSONObject(result.body);
            driver.accessToken = tokens.isNull("access_token") ? "" : tokens.optString("access_token");
            driver.refreshToken = tokens.isNull("refresh_token") ? "" : tokens.optString("refresh_token");
            return true;
        } catch (JSONException e) {
            LogFiles.logMessage("(readTokens:JSONObject parse) ", e);
            result.statusCode = -4;
            result.message = context.getString(R.string.internalError_colon) + " " + e;
            return false;
        }
    }

    /** Runs the request: 200 gives "RECEIVED_DATA", 400 and other codes an error message, I/O -5. */
    private HttpResult call(Context context, OkHttpClient client, Request request, String methodName, HttpResult result) {
        result.message = "";
        try (Response response = client.newCall(request).execute()) {
            result.statusCode = response.code();
            setServerAvailable(context, result.statusCode != HttpURLConnection.HTTP_UNAVAILABLE);
            result.body = response.body() != null ? response.body().string() : "";
        } catch (IOException e) {
            failed(context, methodName, result, e);
            publishResult(result);
            return result;
        }
        if (result.statusCode == 200) {
            result.respDataMap = new HashMap<>();
            result.respDataMap.put("RECEIVED_DATA", result.body);
        } else {
            LogFiles.logMessage("(" + methodName + ":resp) " + result.statusCode + result.body, null);
            result.message = result.statusCode == 400 ? context.getString(R.string.http_badRequest)
                    : context.getString(R.string.http_connectionError) + result.statusCode;
        }
        publishResult(result);
        return result;
    }

    private void failed(Context context, String methodName, HttpResult result, IOException e) {
        result.statusCode = -5;
        LogFiles.logMessage("(" + methodName + ") ", e);
        result.body = null;
        result.message = context.getString(R.string.http_connectionError) + e;
        if (e instanceof SocketTimeoutException) {
            setServerAvailable(context, false);
            result.message = context.getString(R.string.http_connectionFailed) + "\n" + context.getString(R.string.http_connectionTimeOut);
        }
    }
}
