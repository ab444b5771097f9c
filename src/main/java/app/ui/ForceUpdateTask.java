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

/**
 * Checks the server version file, makes sure the update APK is cached, then records which update
 * prompt is pending. The listener's pending flag ends true only when the check should be retried.
 */
public final class ForceUpdateTask
implements Runnable {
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
        // The forced flag is copied to the listener before any network work, so it is set even
        // when the check fails.
        updateListener.forced = bl2;
        UpdateHelper updateHelper = new UpdateHelper();
        LogFiles.logMessage("(forceUpdate) executed", null);
        FileQueue.Callback callback = new FileQueue.Callback(5);
        callback.fileNameWPath = "/kt4UpdateFilesPrivAPN/kt4VersionPrivateAPN.ver";
        callback.fileType = "updateFiles";
        AppHelper appHelper = AppHelper.InstanceHolder.instance;
        if (appHelper.isOnline(context, null)) {
            ActivationHelper.Response response = ActivationHelper.Instances.instance.post(context, callback, serverConfig, "download/binary_POST", null);
            HashMap values;
            if (response.statusCode == 200 && (values = response.values) != null) {
                String data = (String) values.get("RECEIVED_DATA");
                String message;
                // leaving this block logs the message set so far
                parse: {
                    if (data != null && !data.isEmpty()) {
                        // The version file has CRLF-separated lines, and at least three are
                        // required. The second line holds the timestamp in milliseconds.
                        List<String> list = Arrays.asList(data.split("\r\n"));
                        if (list.size() < 3) {
                            message = "(forceUpdate) server version items < 3";
                        } else {
                            // This message is preset so that a JSONException from parseVersion
                            // leaves the block and logs it.
                            message = "(forceUpdate) server version items missing VER";
                            String version;
                            try {
                                version = UpdateHelper.parseVersion(list);
                            }
                            catch (JSONException jSONException) {
                                break parse;
                            }
                            if (!version.isEmpty()) {
                                // An unparsable timestamp becomes -1, and the label is still built
                                // from that value.
                                long timestamp = appHelper.parseLongOrDefault(list.get(1), -1);
                                String timestampText = String.valueOf(timestamp);
                                // The label is the version, " - ", then the timestamp as local
                                // time in the form yyyy.MM.dd HH:mm:ss.
                                String label = ErrorFormatter.combine(version, " - ")
                                        .append(DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", new Date(timestamp)).toString())
                                        .toString();
                                int appType = UpdateHelper.getUpdateAppType();
                                // A cached APK skips the download and goes straight to setting the
                                // pending flags.
                                if (!updateHelper.checkCachedUpdate(AtraxKT.context, appType).isCached) {
                                    FileQueue.Callback apkCallback = new FileQueue.Callback(5);
                                    apkCallback.fileNameWPath = UpdateHelper.getUpdateApkPath();
                                    response = updateHelper.downloadBinary(new WeakReference<>(context), serverConfig, apkCallback, label,
                                            updateHelper.createUpdateSettings(version + timestampText, appType), "forceUpdate");
                                    // A null response counts as a failed download, so the update
                                    // stays pending for a retry.
                                    if (response == null) {
                                        updateListener.pending = true;
                                        return;
                                    }
                                    if (!response.errorMessage.isEmpty() || response.statusCode != 200) {
                                        LogFiles.logMessage(new StringBuilder().append("(forceUpdate) cached updateApp ")
                                                .append(response.errorMessage).toString(), null);
                                        updateListener.pending = true;
                                        return;
                                    }
                                }
                                // The two pending prefs are kept exclusive: a forced update sets
                                // the force flag and shows the dialog at once, otherwise the
                                // update waits for login.
                                if (bl2) {
                                    appHelper.saveBoolPref(AtraxKT.context, "update_cfg", "updateForcePending", true);
                                    appHelper.removePref(AtraxKT.context, "update_cfg", "updateAtLoggingPending");
                                    Intent intent = new Intent("ACTION_SHOW_UPDATE_FORCE_WINDOW");
                                    AppEvents.ChannelRegistry.INSTANCE.getChannel("CHANNEL_DIALOG_MESSAGES")
                                            .send(new SingleUseValue(intent));
                                    updateListener.pending = false;
                                    return;
                                }
                                appHelper.saveBoolPref(AtraxKT.context, "update_cfg", "updateAtLoggingPending", true);
                                appHelper.removePref(AtraxKT.context, "update_cfg", "updateForcePending");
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
                // A malformed or empty version file is logged but not retried, unlike a network
                // failure.
                bl = true;
            } else {
                StringBuilder builder = StringUtils.newStringBuilder("(forceUpdate) server version ");
                builder.append("get error: ");
                builder.append(response.errorMessage);
                LogFiles.logMessage(builder.toString(), null);
                bl = false;
            }
        } else {
            bl = false;
        }
        // Pending is true when offline or when the version request failed.
        updateListener.pending = !bl;
    }

    public ForceUpdateTask(UpdateListener updateListener, boolean bl, Context context, ServerConfig serverConfig) {
        this.listener = updateListener;
        this.forced = bl;
        this.context = context;
        this.settings = serverConfig;
    }
}
