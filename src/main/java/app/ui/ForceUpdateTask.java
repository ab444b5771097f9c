/*
 * Runs one update check. If the network check passes, it downloads a version file and splits it
 * into CRLF-separated lines to read a version and a timestamp. It downloads an update APK unless
 * the cached one is reported newer. It then records in the "update_cfg" preferences whether the
 * update is forced now or pending at logging. Results reach the shared UpdateListener through its
 * forced and pending fields. Pending ends true when the network check, the version download or the
 * APK download fails, and false on every other path.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class ForceUpdateTask
implements Runnable {
    /**
     * Receives the outcome: forced is copied into it at the start, and pending is written on every
     * exit path.
     */
    public final UpdateListener listener;
    public final boolean forced;
    public final Context context;
    public final ServerConfig settings;

    @Override
    public final void run() {
        boolean bl;
        UpdateListener updateListener = this.listener;
        boolean bl2 = this.forced;
        Context context = this.context;
        ServerConfig serverConfig = this.settings;
        updateListener.forced = bl2;
        LoginRequestBuilder updateHelper = new LoginRequestBuilder();
        LogFiles.logMessage("(forceUpdate) executed", null);
        MessageQueue.QueueItem callback = new MessageQueue.QueueItem(5);
        callback.fileNameWPath = "/kt4UpdateFilesPrivAPN/kt4VersionPrivateAPN.ver";
        callback.fileType = "updateFiles";
        JsonHelper appHelper = JsonHelper.InstanceHolder.instance;
        // Without a connection nothing is downloaded, no preference changes, and pending ends
        // true.
        if (appHelper.checkNetworkConnection(context, null)) {
            ActivationHelper.HttpResult response = ActivationHelper.InstanceHolder.instance.downloadFile(context, callback, serverConfig, "download/binary_POST", null);
            HashMap values;
            // A non-200 status or a null response map counts as a download error, which is logged
            // with the response message.
            if (response.statusCode == 200 && (values = response.respDataMap) != null) {
                String data = (String) values.get("RECEIVED_DATA");
                String message;
                // leaving this block logs the message set so far
                parse: {
                    if (data != null && !data.isEmpty()) {
                        // The file needs at least three CRLF-separated lines, and the second line
                        // (index 1) holds the timestamp.
                        List<String> list = Arrays.asList(data.split("\r\n"));
                        if (list.size() < 3) {
                            message = "(forceUpdate) server version items < 3";
                        } else {
                            // This message is preset so that a JSONException from parseServerVersion
                            // leaves the block and logs it.
                            message = "(forceUpdate) server version items missing VER";
                            String version;
                            try {
                                version = LoginRequestBuilder.parseServerVersion(list);
                            }
                            catch (JSONException jSONException) {
                                break parse;
                            }
                            if (!version.isEmpty()) {
                                // The value -1 is handed in as the fallback. The timestamp feeds
                                // the readable label and is also appended after the version for
                                // createUpdateSettings: version "2.1" with timestamp 5000 gives
                                // "2.15000".
                                long timestamp = appHelper.parseLongOrDefault(list.get(1), -1);
                                String timestampText = String.valueOf(timestamp);
                                // The label is the version, " - ", then the timestamp as
                                // year.month.day, a non-breaking space and 24-hour time.
                                String label = new StringBuilder().append(version).append(" - ")
                                        .append(DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", new Date(timestamp)).toString())
                                        .toString();
                                int appType = LoginRequestBuilder.getUpdateAppType();
                                // The APK is fetched only when checkCachedUpdate does not report
                                // the cached build as newer; otherwise control goes straight to
                                // the preference step.
                                if (!updateHelper.checkCachedUpdate(AtraxKT.appContext, appType).isNewer) {
                                    MessageQueue.QueueItem apkCallback = new MessageQueue.QueueItem(5);
                                    apkCallback.fileNameWPath = LoginRequestBuilder.getUpdateApkPath();
                                    response = updateHelper.downloadBinary(new WeakReference<>(context), serverConfig, apkCallback, label,
                                            updateHelper.createUpdateSettings(version + timestampText, appType), "forceUpdate");
                                    // A null response and an error response both leave pending
                                    // true and return before any preference is touched.
                                    if (response == null) {
                                        updateListener.pending = true;
                                        return;
                                    }
                                    // Even a 200 status counts as a failure when the response
                                    // carries a non-empty message.
                                    if (!response.message.isEmpty() || response.statusCode != 200) {
                                        LogFiles.logMessage(new StringBuilder().append("(forceUpdate) cached updateApp ")
                                                .append(response.message).toString(), null);
                                        updateListener.pending = true;
                                        return;
                                    }
                                }
                                // The two pending flags are kept exclusive: each branch sets one
                                // to true and removes the other.
                                if (bl2) {
                                    appHelper.saveBoolPref(AtraxKT.appContext, "update_cfg", "updateForcePending", true);
                                    appHelper.removePref(AtraxKT.appContext, "update_cfg", "updateAtLoggingPending");
                                    // Forced updates also dispatch a single-use intent on the
                                    // dialog messages channel asking for the force-update window.
                                    Intent intent = new Intent("ACTION_SHOW_UPDATE_FORCE_WINDOW");
                                    AppEvents.getInstance().getChannel("CHANNEL_DIALOG_MESSAGES")
                                            .dispatchValue(new SingleUseValue(intent));
                                    updateListener.pending = false;
                                    return;
                                }
                                appHelper.saveBoolPref(AtraxKT.appContext, "update_cfg", "updateAtLoggingPending", true);
                                appHelper.removePref(AtraxKT.appContext, "update_cfg", "updateForcePending");
                                updateListener.pending = false;
                                return;
                            }
                            message = "(forceUpdate) server version empty";
                        }
                    } else {
                        message = "(forceUpdate) server version file empty";
                    }
                }
                LogFiles.logMessage(message, null);
                // Reaching here means the version file arrived but was unusable; pending ends
                // false, unlike network and HTTP failures.
                bl = true;
            } else {
                StringBuilder builder = StringUtils.newStringBuilder("(forceUpdate) server version ");
                builder.append("get error: ");
                builder.append(response.message);
                LogFiles.logMessage(builder.toString(), null);
                bl = false;
            }
        } else {
            bl = false;
        }
        updateListener.pending = !bl;
    }

    public ForceUpdateTask(UpdateListener updateListener, boolean bl, Context context, ServerConfig serverConfig) {
        this.listener = updateListener;
        this.forced = bl;
        this.context = context;
        this.settings = serverConfig;
    }
}
