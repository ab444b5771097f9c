/*
 * Checks a server for a newer app build or a per-model package, downloads the APK into a Downloads
 * subfolder and installs it through root, a Knox application policy or the system installer.
 * DownloadUpdateTask reads a version file off the main thread and decides whether the server build
 * is newer. It then runs, offers or dispatches a download runnable, and onPostExecute reports any
 * error in a dialog. Download and cache state lives in the private "update_cfg" preferences, under
 * key sets that UpdateSettings, getResumableLength and checkCachedUpdate pick by update type.
 * Install paths check signers with hasInstalledPackageSignature and may stop the service with a
 * local ACTION_STOP_SERVICE broadcast and set the clearTokens flag.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;

import androidx.core.content.FileProvider;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Has no fields, so every instance method depends only on its arguments, AtraxKT.appContext and
 * the shared helper singletons.
 */
public final class LoginRequestBuilder {

    /**
     * Public Downloads directory, with a subfolder built from AtraxKT.pathSeparator and
     * "KT4UpdateFiles".
     */
    public static File getUpdateDir() {
        // getResumableLength, checkCachedUpdate and ForceUpdateClickListener all find the APK here
        // by joining this directory with the last path segment of a server path, so every caller
        // must use the same naming.
        return new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                AtraxKT.pathSeparator + "KT4UpdateFiles"
        );
    }

    /**
     * Returns 0 when there is no application context or the preference was never written.
     */
    public static int getUpdateAppType() {
        Context ctx = AtraxKT.appContext;
        return ctx != null ? ctx.getSharedPreferences("update_cfg", Context.MODE_PRIVATE).getInt("updateAppType", 0) : 0;
    }

    /**
     * Reads the same preference as getUpdateAppType: 0 (also the fallback) picks the first path,
     * and any other value picks the second. The last segment of the result names the cached file
     * checked by checkCachedUpdate.
     */
    public static String getUpdateApkPath() {
        Context ctx = AtraxKT.appContext;
        int updateAppType = ctx != null ? ctx.getSharedPreferences("update_cfg", Context.MODE_PRIVATE).getInt("updateAppType", 0) : 0;
        if (updateAppType == 0) {
            return "/kt4UpdateFilesPrivAPN/kt4UpdatePrivateAPNNoSygicMap.apk";
        } else {
            return "/kt4UpdateFilesPrivAPN/kt4UpdatePrivateAPN.apk";
        }
    }

    /**
     * Runs as onPreExecute (UI thread), doInBackground (worker thread) and onPostExecute (UI
     * thread). doInBackground only decides whether an update is needed and hands the download to a
     * DownloadRunnable. Its HttpResult drives the error dialog in onPostExecute.
     */
    public static final class DownloadUpdateTask extends AsyncTask<ServerConfig, Void, ActivationHelper.HttpResult> {

        public static final int DEFAULT_STATE;

        /**
         * Filled from the first execute argument in doInBackground, so execute must get at least
         * one ServerConfig.
         */
        public ServerConfig session;

        /**
         * Held weakly so a running task does not keep the context alive. This is why each step
         * re-reads it and returns null once it has been cleared.
         */
        public final WeakReference<Context> contextRef;

        /**
         * Every use casts this to MainActivityBridge, so any other MessageSink implementation
         * fails with a ClassCastException.
         */
        public final MessageSink callback;

        /**
         * When it is -1 or lower, the confirmation dialog helper is not stored in
         * DialogHelper.cache.
         */
        public final int cacheKey;

        /**
         * 0 means no progress message and no result dialog, with the update question dispatched on
         * a channel. 2 runs the download at once. Any other nonzero value asks the user first.
         */
        public final int showProgress;

        /**
         * 0 selects the app update with a three-line version file. Any other value selects a
         * per-model package with a one-line version file.
         */
        public final int updateType;

        public final String deviceModel;

        /**
         * Compared with the server's integer version only when updateType is nonzero.
         */
        public final int installedVersion;

        public final boolean enabled;

        /**
         * Only affects updateType 0, where it skips the newer-than-this-build check.
         */
        public final boolean forceInstall;

        static {
            DEFAULT_STATE = 0;
        }

        public DownloadUpdateTask(
                Context appContext,
                MessageSink callback,
                int cacheKey,
                int showProgress,
                int updateType,
                String deviceModel,
                int installedVersion,
                boolean forceInstall) {
            this.contextRef = new WeakReference<>(appContext);
            this.callback = callback;
            this.cacheKey = cacheKey;
            this.showProgress = showProgress;
            this.updateType = updateType;
            this.deviceModel = deviceModel;
            this.installedVersion = installedVersion;
            this.enabled = true;
            this.forceInstall = forceInstall;
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            // All three conditions are needed: the message is shown only when progress is
            // requested, a sink exists and the context has not been collected.
            if ((this.showProgress != 0) && (this.callback != null) && (this.contextRef.get() != null)) {
                MessageSink messageSink = this.callback;
                Context ctx = this.contextRef.get();
                String message = ctx.getString(R.string.http_checkingForUpdate);
                ((MainActivityBridge) messageSink).showMessage(message);
            }
        }

        @Override
        public final ActivationHelper.HttpResult doInBackground(ServerConfig... params) {
            // Only the first ServerConfig is used. An empty varargs call throws
            // ArrayIndexOutOfBoundsException here.
            this.session = params[0];
            ActivationHelper activationHelper = ActivationHelper.InstanceHolder.instance;
            MessageQueue.QueueItem requestHelper = new MessageQueue.QueueItem(5);
            String versionFileName;

            // For type 0 the version file path is fixed and versionFileName stays empty, because
            // it is used again only when updateType is nonzero.
            if (this.updateType == 0) {
                requestHelper.fileNameWPath = "/kt4UpdateFilesPrivAPN/kt4VersionPrivateAPN.ver";
                versionFileName = "";
            } else {
                String model = this.deviceModel;
                // A null model throws NullPointerException on the worker thread before any request
                // is made.
                Objects.requireNonNull(model);
                int modelIndex;
                // Maps exact model strings to an index, and the second switch turns that index
                // into a directory suffix. Two model strings share one suffix, and an unknown
                // model gives an empty suffix.
                switch (model) {
                    case "Lenovo A5500-H":
                        modelIndex = 0;
                        break;
                    case "Lenovo TB-8504X":
                        modelIndex = 1;
                        break;
                    case "Lenovo TB3-730X":
                        modelIndex = 2;
                        break;
                    case "Lenovo TAB 2 A8-50LC":
                        modelIndex = 3;
                        break;
                    case "Lenovo TAB 2 A8-50L":
                        modelIndex = 4;
                        break;
                    default:
                        modelIndex = -1;
                        break;
                }
                String infoToGet;
                switch (modelIndex) {
                    case 0:
                        infoToGet = "A5500";
                        break;
                    case 1:
                        infoToGet = "TB_8504X";
                        break;
                    case 2:
                        infoToGet = "TB3_730X";
                        break;
                    case 3:
                    case 4:
                        infoToGet = "A8_50";
                        break;
                    default:
                        infoToGet = "";
                        break;
                }
                // An unknown model yields "/gmsUpdateFilesPrivAPN_" with nothing appended. The
                // same prefix later locates gms.apk, so the version file and the APK always come
                // from the same directory.
                versionFileName = "/gmsUpdateFilesPrivAPN_".concat(infoToGet);
                requestHelper.fileNameWPath = versionFileName.concat("/gmsVersionPrivateAPN.ver");
            }

            // "updateFiles" returns the body in memory under RECEIVED_DATA, unlike
            // downloadBinary's "updateFilesToDisk", which reports a saved file path.
            requestHelper.fileType = "updateFiles";

            if (this.contextRef.get() == null) {
                return null;
            }

            // Any status other than 200 is returned unchanged, and onPostExecute shows its message
            // with the error icon.
            ActivationHelper.HttpResult returnValue = activationHelper.downloadFile(this.contextRef.get(), requestHelper,
                    this.session, "download/binary".concat("_POST"), null);

            if (returnValue.statusCode != 200) {
                return returnValue;
            }

            // Read again because the weak reference may have been cleared during the blocking
            // download.
            Context context = this.contextRef.get();
            if (context == null) {
                return null;
            }

            // Every failure from here on uses status -100 and a message starting with
            // updateDownloadError, which onPostExecute shows with icon 3.
            HashMap headers = returnValue.respDataMap;
            if (headers == null) {
                returnValue.statusCode = -100;
                returnValue.message = context.getString(R.string.updateDownloadError).concat(" version file empty (resp == null)");
                return returnValue;
            }
            String receivedData = (String) headers.get("RECEIVED_DATA");
            if ((receivedData == null) || receivedData.isEmpty()) {
                returnValue.statusCode = -100;
                returnValue.message = context.getString(R.string.updateDownloadError).concat(" version file empty");
                return returnValue;
            }

            // The body is split on CRLF. A file with LF-only line endings becomes a single item,
            // which fails the three-item check for type 0.
            List<String> allItems = Arrays.asList(receivedData.split("\r\n"));
            // A per-model file needs one line, the integer version. An app file needs three lines:
            // index 1 is the release time in milliseconds and index 2 is a JSON object with "ver".
            // Index 0 is not read.
            int itemCount = (this.updateType != 0) ? 1 : 3;
            if (allItems.size() < itemCount) {
                returnValue.statusCode = -100;
                returnValue.message = context.getString(R.string.updateDownloadError).concat(" version items < ".concat(String.valueOf(itemCount)));
                return returnValue;
            }

            String serverVersion = null;
            String serverVersionString;
            int serverVersionCode;
            long serverReleaseDate;
            // For a one-line file the version string looks like "<raw> gms - N/A". The release
            // date is fixed at 0 so it never trips the -1 corruption check, and serverVersion
            // stays null.
            if (itemCount == 1) {
                String rawVersion = allItems.get(0);
                serverVersionCode = -1;
                try {
                    serverVersionCode = Integer.parseInt(rawVersion);
                } catch (NumberFormatException ignored) {
                }
                // For example, a first line of "57" gives version code 57 and the string "57 gms -
                // N/A". A line like "5.7" fails parseInt and leaves -1.
                serverVersionString = StringUtils.concat(rawVersion, " gms - N/A");
                serverReleaseDate = 0L;
            } else {
                try {
                    // Throws JSONException when line index 2 is not a JSON object, which is
                    // reported as a missing VER.
                    serverVersion = parseServerVersion(allItems);
                } catch (JSONException exc) {
                    returnValue.statusCode = -100;
                    returnValue.message = context.getString(R.string.updateDownloadError).concat(" version items missing VER");
                    return returnValue;
                }

                // Dots are dropped before parsing, so "2.3.3" becomes 233. An empty "ver" gives
                // "", which fails parseInt and is later reported as corrupted.
                String rawVersion = serverVersion.replace(".", "");
                serverVersionCode = -1;
                try {
                    serverVersionCode = Integer.parseInt(rawVersion);
                } catch (NumberFormatException ignored) {
                }
                // A non-numeric time becomes -1, which the check below treats as corruption.
                String rawTime = allItems.get(1);
                try {
                    serverReleaseDate = Long.parseLong(rawTime);
                } catch (NumberFormatException ignored) {
                    serverReleaseDate = -1;
                }

                // The display string is the dotted version, " - ", then the release time as
                // yyyy.MM.dd and HH:mm:ss joined by a non-breaking space.
                serverVersionString = new StringBuilder().append(serverVersion).append(" - ")
                        .append(DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", new Date(serverReleaseDate)).toString())
                        .toString();
            }
            // The release date can be -1 only on the three-line path, so a per-model file fails
            // here only when its version code failed to parse.
            if ((serverVersionCode == -1) || (serverReleaseDate == -1L)) {
                returnValue.statusCode = -100;
                returnValue.message = context.getString(R.string.updateDownloadError).concat(" version codes corrupted");
                return returnValue;
            }

            MessageQueue.QueueItem forceUpdateUpdateVerHttpCallback = new MessageQueue.QueueItem(5);
            String infoToGet;

            if (this.updateType != 0) {
                // Equal versions count as up to date. For example, installed 57 against server 57
                // returns -13, which shows installedVersionIsNewest with the info icon.
                if (this.installedVersion >= serverVersionCode) {
                    returnValue.statusCode = -13;
                    returnValue.message = context.getString(R.string.installedVersionIsNewest);
                    return returnValue;
                }
                // The package APK is read from the same model directory as its version file.
                infoToGet = versionFileName.concat("/gms.apk");
            } else {
                // "2.3.2" gives 232, the version code that type 0 server builds are compared
                // against.
                String currentVersion = "2.3.2".replace(".", "");
                long supportedVersion;
                try {
                    supportedVersion = Long.parseLong(currentVersion);
                } catch (NumberFormatException e) {
                    supportedVersion = -1;
                }
                if (!this.forceInstall) {
                    // The server build must be newer than this build's version and build time.
                    long serverCode = serverVersionCode;
                    // The three clauses reduce to rejecting a lower code, or an equal code with a
                    // release time not after the constant. For example, server 231 is rejected,
                    // 232 with an earlier or equal time is rejected, 232 with a later time
                    // proceeds, and 240 proceeds.
                    if (serverCode <= supportedVersion
                            && (serverCode <= supportedVersion || serverReleaseDate <= 1654684790984L)
                            && (serverCode != supportedVersion || serverReleaseDate <= 1654684790984L)) {
                        returnValue.statusCode = -13;
                        returnValue.message = context.getString(R.string.installedVersionIsNewest);
                        return returnValue;
                    }
                }
                // Chosen by the stored updateAppType preference, not by this task's fields.
                infoToGet = getUpdateApkPath();
            }

            forceUpdateUpdateVerHttpCallback.fileNameWPath = infoToGet;
            DialogHelper helper = new DialogHelper();
            String releaseDate = String.valueOf(serverReleaseDate);
            // The runnable carries the display string, the APK path, the dotted server version
            // (null for per-model updates) and the release time as text. Nothing is downloaded
            // until it runs.
            DownloadRunnable callbackTask = new DownloadRunnable(this, helper, context, serverVersionString,
                    forceUpdateUpdateVerHttpCallback, serverVersion, releaseDate);

            // Each branch then returns 200 with an empty message, so a dialog or dispatched task
            // takes over the outcome and onPostExecute stays silent.
            if (this.showProgress != 0) {
                if (this.showProgress == 2) {
                    // Runs the download synchronously on this worker thread, so doInBackground
                    // returns only after the runnable finishes.
                    callbackTask.run();
                } else {
                    // Registering the helper under cacheKey lets other code find the open
                    // confirmation dialog by that key.
                    if (cacheKey > -1) {
                        helper.dialogType = cacheKey;
                        DialogHelper.cache.put(cacheKey, helper);
                    }
                    String question = context.getString(R.string.downloadUpdateQuestion);
                    String yesString = context.getString(R.string.btnYES_upperCase);
                    String noString = context.getString(R.string.btnNO_upperCase);
                    // Only YES gets a listener, so NO just closes the dialog without downloading.
                    DelayedClickListener yesClick = new DelayedClickListener(callbackTask, 2);

                    helper.showCustomDialog(
                            context,
                            null,
                            question,
                            1,
                            false,
                            false,
                            yesString,
                            noString,
                            yesClick,
                            null,
                            null);
                }
            } else {
                // With no progress UI the decision is wrapped in an UpdateRequiredTask and sent as
                // a single-use value on the "CHANNEL_RUNNABLES" channel, where a listener outside
                // this file runs it.
                AppEvents.getInstance().getChannel("CHANNEL_RUNNABLES")
                        .dispatchValue(new SingleUseValue(new UpdateRequiredTask(this, helper, context, callbackTask, 2)));
            }

            returnValue.statusCode = 200;
            returnValue.message = "";
            return returnValue;
        }

        @Override
        public final void onPostExecute(ActivationHelper.HttpResult response) {
            // The progress dialog is dismissed first. A silent task (showProgress 0) with a sink
            // then ends here, so its errors are not shown. Without a sink the checks below still
            // run.
            if (this.callback != null) {
                ((MainActivityBridge) this.callback).activity.dismissProgressDialog();
                if (this.showProgress == 0) {
                    return;
                }
            }
            // Null means the context was lost during doInBackground, so there is nothing to show a
            // dialog on.
            if (response == null) {
                return;
            }

            Context context;
            // A result of 200 with an empty message is the hand-off case, and it shows nothing.
            if (!response.message.isEmpty() || response.statusCode != 200) {
                context = this.contextRef.get();
                if (context == null) {
                    return;
                }

                // -13 ("already newest") uses icon 2. Every other failure code uses icon 3.
                int iconId = ((response.statusCode != -13) ? 3 : 2);

                new DialogHelper().showCustomDialog(
                        contextRef.get(),
                        null,
                        response.message,
                        iconId,
                        true,
                        false,
                        null,
                        context.getString(R.string.btnCLOSE_upperCase),
                        null,
                        null,
                        null);
            }
        }

    }

    /**
     * Callers in this file cast implementations to MainActivityBridge, which is the only accepted
     * implementation here.
     */
    public interface MessageSink {
        void showMessage(String msg);
    }

    /**
     * Returns how many bytes of an earlier partial download can be reused, or 0. It fills
     * settings.resumedSize and resumedDate as it goes, and needs settings.version set beforehand.
     */
    public final long getResumableLength(UpdateSettings settings, String updateFile) {
        Context ctx = AtraxKT.appContext;
        String resumedSizeKey = settings.resumedSizeKey;
        String resumedSize = "";
        // Missing context, an empty key or a missing preference all give "", which makes the
        // resume check below fail.
        if (ctx != null && resumedSizeKey != null && !resumedSizeKey.isEmpty()) {
            resumedSize = ctx.getSharedPreferences("update_cfg", Context.MODE_PRIVATE).getString(resumedSizeKey, "");
        }
        settings.resumedSize = resumedSize;

        ctx = AtraxKT.appContext;
        String resumedDateKey = settings.resumedDateKey;
        String resumedDate = "";
        if (ctx != null && resumedDateKey != null && !resumedDateKey.isEmpty()) {
            resumedDate = ctx.getSharedPreferences("update_cfg", Context.MODE_PRIVATE).getString(resumedDateKey, "");
        }
        settings.resumedDate = resumedDate;

        long length = 0L;
        // Resuming needs a stored size, a stored date, a stored version equal to settings.version
        // and a readable regular file.
        if (!settings.resumedSize.isEmpty() && !settings.resumedDate.isEmpty()) {
            String resumedVersionKey = settings.resumedVersionKey;
            // For example, "/kt4UpdateFilesPrivAPN/kt4UpdatePrivateAPN.apk" gives
            // "kt4UpdatePrivateAPN.apk", looked up directly in getUpdateDir.
            String resumedFileName = Uri.parse(updateFile).getLastPathSegment();
            String version = settings.version;
            ctx = AtraxKT.appContext;
            String resumedVer = "";
            if (ctx != null && resumedVersionKey != null && !resumedVersionKey.isEmpty()) {
                resumedVer = ctx.getSharedPreferences("update_cfg", Context.MODE_PRIVATE).getString(resumedVersionKey, "");
            }

            if (resumedVer.equals(version)) {
                File resumedFile = new File(LoginRequestBuilder.getUpdateDir(), resumedFileName);
                String resumedPath = resumedFile.toString();
                // The file must exist and be a regular file.
                boolean fileExists = false;
                // A SecurityException while checking the file is logged and counts as the file
                // being absent.
                if (resumedPath != null && !resumedPath.isEmpty()) {
                    try {
                        File checkedFile = new File(resumedPath);
                        if (checkedFile.exists() && !checkedFile.isDirectory()) {
                            fileExists = true;
                        }
                    } catch (SecurityException e) {
                        LogFiles.logMessage("(fileExists) ", e);
                    }
                }
                if (fileExists && resumedFile.canRead()) {
                    length = resumedFile.length();
                }
            }
        }

        // Zero bytes, whether from a mismatch, a missing file or an empty file, clears all three
        // resume keys, so the next attempt starts a fresh download instead of appending to stale
        // data.
        if (length == 0L) {
            JsonHelper appHelper = JsonHelper.InstanceHolder.instance;
            appHelper.removePref(AtraxKT.appContext, "update_cfg", settings.resumedVersionKey);
            appHelper.removePref(AtraxKT.appContext, "update_cfg", settings.resumedSizeKey);
            appHelper.removePref(AtraxKT.appContext, "update_cfg", settings.resumedDateKey);
        }
        return length;
    }

    /**
     * Downloads the APK to disk through the same ActivationHelper call as the version check. It
     * returns null if the context is gone, a non-200 result unchanged, -100 if no file path came
     * back, and otherwise 200 with an empty message.
     */
    public final ActivationHelper.HttpResult downloadBinary(WeakReference<Context> contextRef, ServerConfig sessionState,
            MessageQueue.QueueItem transferSpec, String serverVersion, UpdateSettings updateSettings, String operationMode) {
        ActivationHelper.HttpResult result;
        ActivationHelper activationHelper = ActivationHelper.InstanceHolder.instance;
        // "updateFilesToDisk" makes downloadFile save to a file and report its path under
        // "fileNameWithPath". updateSettings is passed along with the resume state.
        transferSpec.fileType = "updateFilesToDisk";
        if (contextRef.get() == null) {
            return null;
        }
        result = activationHelper.downloadFile(contextRef.get(), transferSpec, sessionState,
                "download/binary".concat("_POST"), updateSettings);

        if (result.statusCode != 200) {
            return result;
        }

        // On a 200 result the response map is read without a null check, so downloadFile must
        // supply it on success.
        String fileNameWithPath = (String) result.respDataMap.get("fileNameWithPath");

        if ((fileNameWithPath == null) || fileNameWithPath.isEmpty()) {
            LogFiles.logMessage("(downloadBinary:" + operationMode + ") apk file empty. ServerApp ver: " + serverVersion, null);

            result.statusCode = -100;
            result.message = contextRef.get().getString(R.string.updateDownloadError).concat(" apk file empty");
        } else {
            result.statusCode = 200;
            result.message = "";
        }
        return result;
    }

    /**
     * Checks whether a previously downloaded APK can be reused. It returns a DownloadResult whose
     * isNewer is false unless the cached version, the file, the parsed archive and the stored size
     * all check out.
     */
    public final DownloadResult checkCachedUpdate(Context context, int updateType) {
        PackageInfo pInfo;
        File file;

        String str2;
        String str1;

        // These key pairs match the cachedVersionKey and cachedSizeKey that createUpdateSettings
        // sets for the same updateType.
        if (updateType == 0) {
            str2 = "updateNoSygicMapsCachedVersion";
            str1 = "updateNoSygicMapsCachedSize";
        } else {
            str2 = "updateCachedVersion";
            str1 = "updateCachedSize";
        }

        JsonHelper helper = JsonHelper.InstanceHolder.instance;
        String cachedVer = helper.getStringPref(context, "update_cfg", str2, null);
        DownloadResult result = new DownloadResult();
        StringBuilder logBuilder;

        // The file name comes from the stored updateAppType through getUpdateApkPath, not from the
        // updateType argument.
        if (cachedVer != null && !cachedVer.isEmpty()) {
            file = new File(LoginRequestBuilder.getUpdateDir(), Uri.parse(LoginRequestBuilder.getUpdateApkPath()).getLastPathSegment());

            // A missing, unreadable or directory entry returns the default result with no log and
            // leaves the preferences in place.
            if (!file.exists() || file.isDirectory() || !file.canRead()) {
                return result;
            }

            String filePath = file.toString();
            // A null PackageInfo or version name means the package manager could not parse the
            // file as an APK, for example after a truncated download.
            pInfo = context.getPackageManager().getPackageArchiveInfo(filePath, 0);
            if ((pInfo != null ? pInfo.versionName : null) == null) {
                return result;
            }

            // A stored size of 0 (the default) never matches a real APK, so a missing size
            // preference falls through to clearing the keys.
            long savedSize = helper.getLongPref(context, "update_cfg", str1, 0L);
            if (file.length() == savedSize) {
                BigInteger installedVer;
                BigInteger newVer;
                try {
                    // Dots are stripped before parsing. Any non-digit left over throws
                    // NumberFormatException, which is logged and returns the default result.
                    installedVer = new BigInteger(cachedVer.replace(".", ""));

                    String FIXED_UPDATE_VERSION = "2.3.2";
                    // The reference value joins the digits of "2.3.2" with this build's release
                    // time, giving 2321654684790984. The cached version was stored the same way,
                    // its version followed by its release time (ForceUpdateTask).
                    newVer = new BigInteger(FIXED_UPDATE_VERSION.replace(".", "") + "1654684790984");

                } catch (NumberFormatException e) {
                    LogFiles.logMessage(StringUtils.newStringBuilder("(checkIfCachedUpdateFileIsValid) ")
                            .append(context.toString()).toString(), e);
                    return result;
                }

                result = new DownloadResult(cachedVer, "2.3.2");

                // Type 0 needs the cached value to be strictly greater than the reference. Other
                // types also accept equal. With equal digit strings, cmp is 0, so isNewer is true
                // only when updateType is nonzero.
                int cmp = installedVer.compareTo(newVer);
                result.isNewer = (updateType != 0) ? cmp >= 0 : cmp > 0;

                return result;
            }

            // A size mismatch means the cached file is not the recorded download, so both keys are
            // removed and the next check reports no cache.
            helper.removePref(context, "update_cfg", str1);
            helper.removePref(context, "update_cfg", str2);
            logBuilder = new StringBuilder();
            logBuilder.append("(checkIfCachedUpdateFileIsValid: file.length() != cachedSize) ");
        } else {
            logBuilder = StringUtils.newStringBuilder("(checkIfCachedUpdateFileIsValid: cachedVer == null || cachedVer.isEmpty()) ");
        }
        LogFiles.logMessage(logBuilder.append(context.toString()).toString(), null);
        return result;
    }

    /**
     * Reads line index 2 as a JSON object. A missing or JSON-null "ver" gives "", and a line that
     * is not an object throws JSONException. Callers must already have checked that at least three
     * items exist.
     */
    public static String parseServerVersion(List<String> allItems) throws JSONException {
        JSONObject versionJson = new JSONObject(allItems.get(2));
        return versionJson.isNull("ver") ? "" : versionJson.optString("ver");
    }

    /**
     * Returns true once the installer activity has started, not when installation finishes. It
     * returns false for a missing, unreadable or directory path, or when no activity handles the
     * intent.
     */
    public static boolean installApk(final Context context, String apkPath, String operationMode) {
        Uri apkUri;
        Intent promptInstall;
        try {
            final File file;
            file = new File(apkPath);
            if (file.exists() && file.canRead() && !file.isDirectory()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(apkPath));
                    promptInstall = new Intent(Intent.ACTION_VIEW, apkUri);
                    promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    promptInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // NEW_TASK is needed because callers may pass the application context rather
                    // than an Activity.
                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Without this grant the package installer cannot read the content URI.
                    promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    promptInstall = new Intent(Intent.ACTION_VIEW);
                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    promptInstall.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
                }

                context.startActivity(promptInstall);
            } else {
                LogFiles.logMessage("(" + operationMode + ":"
                        +  "startActivity)" + " !file.exists() || !file.canRead() || file.isDirectory()", null);
                return false;
            }
        } catch (ActivityNotFoundException exc) {
            LogFiles.logMessage("(" + operationMode + ":"
                    +  "startActivity) ", exc);
            return false;
        }
        return true;
    }

    /**
     * Builds the download settings for updateType 0 or 1 and returns null for a null version or
     * any other type. The resume length is computed last because getResumableLength reads the key
     * names and version set here.
     */
    public final UpdateSettings createUpdateSettings(String installedVer, int updateType)
    {
        String verFilePath;
        if (installedVer == null) {
            return null;
        }
        LoginRequestBuilder.UpdateSettings settings = new LoginRequestBuilder.UpdateSettings();
        switch (updateType) {
            case 0:
                settings.resumable = true;
                settings.resumedSizeKey = "updateAppNoSygicMapsResumedSize";
                settings.resumedDateKey = "updateAppNoSygicMapsResumedDate";
                settings.resumedVersionKey = "updateAppNoSygicMapsResumedVersion";
                settings.cachedVersionKey = "updateNoSygicMapsCachedVersion";
                settings.cachedSizeKey = "updateNoSygicMapsCachedSize";
                settings.version = installedVer;
                verFilePath = "/kt4UpdateFilesPrivAPN/kt4UpdatePrivateAPNNoSygicMap.apk";
                break;
            case 1:
                settings.resumable = true;
                settings.resumedSizeKey = "updateAppResumedSize";
                settings.resumedDateKey = "updateAppResumedDate";
                settings.resumedVersionKey = "updateAppResumedVersion";
                settings.cachedVersionKey = "updateCachedVersion";
                settings.cachedSizeKey = "updateCachedSize";
                settings.version = installedVer;
                verFilePath = "/kt4UpdateFilesPrivAPN/kt4UpdatePrivateAPN.apk";
                break;
            default:
                return null;
        }
        // verFilePath is used only for its last segment, which matches the file name
        // getUpdateApkPath gives for the same type.
        settings.resumableLength = getResumableLength(settings, verFilePath);
        return settings;
    }

    public static final class DownloadResult {
        /**
         * Stays false unless checkCachedUpdate finds a valid cached APK that passes the version
         * comparison.
         */
        public boolean isNewer;

        public DownloadResult() { }

        public DownloadResult(String s, String s1) { }
    }

    /**
     * Holds the preference key names for one update type, plus the resume values
     * getResumableLength reads. resumableLength of 0 means no usable partial file.
     */
    public static final class UpdateSettings {
        public String version;

        public String resumedVersionKey;

        public String resumedDateKey;

        /**
         * Filled by getResumableLength from the preference named by resumedDateKey. It is "" when
         * absent.
         */
        public String resumedDate;

        public String cachedSizeKey;

        public long resumableLength;

        public String resumedSize;

        public boolean resumable;

        public String resumedSizeKey;

        public String cachedVersionKey;
    }

    /**
     * Installs an already cached APK when the user confirms a forced update. On failure it
     * replaces the current dialog with an error dialog.
     */
    public static final class ForceUpdateClickListener implements View.OnClickListener {

        public final DialogHelper dialog;
        public final String apkUrl;

        public ForceUpdateClickListener(DialogHelper dialog, String apkUrl) {
            this.dialog = dialog;
            this.apkUrl = apkUrl;
        }

        @Override
        public final void onClick(View view) {

            String operationMode = "(forceUpdate)";
            LogFiles.logMessage(operationMode + " cached updateApp normal start", null);
            // The APK is found by taking the last segment of apkUrl and looking it up in
            // getUpdateDir.
            boolean installSucceeded = installApk(AtraxKT.appContext, new File(LoginRequestBuilder.getUpdateDir(), Uri.parse(apkUrl).getLastPathSegment()).toString(), "forceUpdate");
            if (installSucceeded)
            {
                LogFiles.logMessage("(forceUpdate) cached updateApp start. Disable KT4 service", null);
                // Once the installer has started, the service is told to stop and the clearTokens
                // flag is set for later.
                LocalBroadcastManager broadcastRegistry = LocalBroadcastManager.getInstance(AtraxKT.appContext);
                Intent intent = new Intent("ACTION_STOP_SERVICE");
                broadcastRegistry.sendBroadcast(intent);

                Context ctx = AtraxKT.appContext;
                if (ctx != null) {
                    SharedPreferences.Editor editor = ctx.getSharedPreferences("update_cfg", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("clearTokens", true);
                    editor.apply();
                }
            }
            else
            {
                LogFiles.logMessage("(forceUpdate) cached updateApp install failed!!!", null);
                dialog.dismiss();
                // The context is taken from the underlying dialog after dismiss, so this relies on
                // that dialog object still being set.
                Context context = dialog.dialog.getContext();
                DialogHelper helper = new DialogHelper();
                String title = context.getString(R.string.update);
                String message = context.getString(R.string.updateErrorRestartApp);
                String cancelResponse = context.getString(R.string.btnCLOSE_upperCase);
                DialogAction closeAction = DialogAction.closeAction;
                helper.showCustomDialog(context, title, message, 3, false, false,
                                            null, cancelResponse, closeAction, closeAction, closeAction);
                // Showing is posted to the main looper, so the error dialog appears after this
                // click handler returns.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new ShowDialogRunnable(helper, 1));
            }
        }
    }

    /**
     * Returns true only when the APK parses, has signatures, names an installed package, and that
     * package has exactly the same set of signatures. Order does not matter because both sides are
     * compared as sets.
     */
    private static boolean hasInstalledPackageSignature(Context context, String apkPath) {
        if (apkPath == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.packageName == null
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            // A package that is not installed throws NameNotFoundException, which counts as no
            // match.
            PackageInfo installed = pm.getPackageInfo(archive.packageName, PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Installs a downloaded APK by the first available route: root when rooted with a non-null
     * path, Knox when the SDK is present and its profile is applied, and otherwise the system
     * installer through installApk.
     */
    public static void updateApp(final Context context, String apkPath, String serverVersion, boolean mandatoryUpdate, boolean restartService, final MessageSink showMessageFunctor) {
        // When the service will not be restarted, it is stopped before installation begins.
        if (!restartService) {
            Intent intent = new Intent("ACTION_STOP_SERVICE");
            LocalBroadcastManager registry = LocalBroadcastManager.getInstance(AtraxKT.appContext);
            registry.sendBroadcast(intent);
        }

        boolean success = false;

        // A mandatory update marks tokens for clearing before installation, whichever route runs.
        if (mandatoryUpdate) {
            Context ctxCheck = AtraxKT.appContext;
            if (ctxCheck != null) {
                SharedPreferences.Editor editor = ctxCheck.getSharedPreferences("update_cfg", Context.MODE_PRIVATE).edit();
                editor.putBoolean("clearTokens", true);
                editor.apply();
            }
        }

        if (AtraxKT.rooted && apkPath != null) {
            if (showMessageFunctor != null) {
                String tmpStr = context.getString(R.string.beginUpdating);
                ((MainActivityBridge) showMessageFunctor).showMessage(tmpStr);
            }

            LogFiles.logMessage("(DownloadUpdateMainFilesAsync) updateApp root start. ServerApp ver: " + serverVersion, null);
            // A signer mismatch stops the root install with only a log entry and no dialog.
            if (!hasInstalledPackageSignature(context, apkPath)) {
                LogFiles.logMessage("(DownloadUpdateMainFilesAsync) updateApp root: apk signature does not match installed package. ServerApp ver: " + serverVersion, null);
                return;
            }
            // The launcher activity is resolved from the package's launch intent, so the app must
            // declare one, or the lookup fails before su runs.
            String launchActivity = ((ResolveInfo) context.getPackageManager()
                    .queryIntentActivities(context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName()), 0).get(0)).activityInfo.name;

            // Installs the package as root and restarts the launcher activity.
            String[] cmds = new String[] {"su", "pm install -r -d ".concat(apkPath).concat("; am start -S -n ")
                    .concat(context.getPackageName()).concat("/").concat(launchActivity)};

            // The command goes to su's standard input, not its arguments. "-r" replaces the
            // installed app, "-d" allows a lower version code, and "am start -S" force-stops the
            // app before relaunching it.
            try {
                Process su = Runtime.getRuntime().exec(cmds[0]);
                // Closing the stream sends end-of-input, so su runs the command and exits and
                // waitFor can return.
                try (OutputStream os = su.getOutputStream()) {
                    os.write(cmds[1].getBytes());
                    os.flush();
                }
                su.waitFor();
            } catch (Exception exception) {
            }
        } else {
            String resultMessage;
            // showMessageFunctor must be a MainActivityBridge or null, since it is cast before
            // use.
            if (KnoxPolicyManager.knoxSdkAvailable && AtraxKT.knoxProfileApplied) {
                if (showMessageFunctor != null) {
                    String tmpStr = context.getString(R.string.beginUpdating);
                    ((MainActivityBridge) showMessageFunctor).showMessage(tmpStr);
                }

                LogFiles.logMessage("(DownloadUpdateMainFilesAsync) updateApp knox start. ServerApp ver: " + serverVersion, null);
                EnterpriseDeviceManager edmSpecial = EnterpriseDeviceManager.getInstance(context);
                edmSpecial.getRestrictionPolicy();
                CustomDeviceManager customDeviceManager = CustomDeviceManager.getInstance();
                customDeviceManager.getSystemManager();
                customDeviceManager.getSettingsManager();
                ApplicationPolicy appPolicy = edmSpecial.getApplicationPolicy();
                edmSpecial.getPhoneRestrictionPolicy();

                try {
                    // The signature check runs before installApplication. A mismatch leaves
                    // success false and leads to the error dialog below.
                    if (hasInstalledPackageSignature(context, apkPath)) {
                        success = appPolicy.installApplication(apkPath, false);
                    } else {
                        LogFiles.logMessage("(KNOX installApplication) apk signature does not match installed package", null);
                    }
                } catch (SecurityException | UnsupportedOperationException e) {
                    LogFiles.logMessage("(KNOX installApplication) ", e);
                }

                StringBuilder builder = new StringBuilder();
                // On failure the user sees updateDownloadError with the Knox note, and the method
                // returns before the success log.
                if (!success) {
                    LogFiles.logMessage(builder.append("(DownloadUpdateMainFilesAsync) knox.installApplication error. ServerApp ver: ")
                            .append(serverVersion).toString(), null);
                    DialogHelper box = new DialogHelper();
                    box.showCustomDialog(context, null, context.getString(R.string.updateDownloadError).concat("\n knox.installApplication == error"),
                            3, true, false, null, context.getString(R.string.btnCLOSE_upperCase), null, null, null);
                    return;
                }
                resultMessage = builder.append("(DownloadUpdateMainFilesAsync) updateApp knox DONE!. ServerApp ver: ")
                        .append(serverVersion).toString();
            } else {
                LogFiles.logMessage("(DownloadUpdateMainFilesAsync) updateApp normal start. ServerApp ver: " + serverVersion, null);
                // When the installer starts, nothing more is logged here. Only a failed start
                // reaches the log below.
                if (installApk(context, apkPath, "DownloadUpdateMainFilesAsync")) {
                    return;
                }
                resultMessage = "(DownloadUpdateMainFilesAsync) cached updateApp install failed!!!";
            }
            LogFiles.logMessage(resultMessage, null);
        }
    }
}
