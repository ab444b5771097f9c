/*
 * Refreshes the news list kept in updateNews.json under the internal directory and hands it to the
 * main thread. The run method checks network state, a stored timestamp and the local file's
 * presence and size to decide whether to request a fresh copy from the server. It then reads
 * whatever file is on disk, turns each JSON object's version and changes into a NewsItem, and
 * posts a non-empty list to the main looper. The context is held weakly, so the task stops once it
 * has been collected.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class NewsUpdateTask implements Runnable {

    public final WeakReference<Context> contextRef;
    public final UpdateFragment fragment;

    public NewsUpdateTask(UpdateFragment fragment) {
        this.fragment = fragment;
        this.contextRef = new WeakReference<>(fragment.getContext());
    }

    @Override
    public final void run() {
        // A collected context means the fragment is gone, so nothing is fetched or posted.
        if (this.contextRef.get() == null) {
            return;
        }
        JsonHelper appHelper = this.fragment.packageHelper;
        long currentTimeMillis = System.currentTimeMillis();
        // Times are compared in server time, the same scale used when the timestamp is saved
        // below.
        long toServerTime = appHelper.toServerTime(currentTimeMillis);
        String absolutePath = LogFiles.internalDir.concat(AtraxKT.pathSeparator).concat("updateNews.json");
        ArrayList list = null;
        // Download the news file again once a day, or when the local copy is missing or too short
        if (this.fragment.packageHelper.checkNetworkConnection(this.contextRef.get(), null) && ((toServerTime - this.fragment.packageHelper.getLongPref(this.contextRef.get(), "common_cfg", "updateNewsFileTS", 0L)) > 86400000 || !this.fragment.settings.fileExists(absolutePath) || this.fragment.settings.fileLength(absolutePath) < 10)) {
            JsonHelper appHelper2 = this.fragment.packageHelper;
            Context context = this.contextRef.get();
            // The timestamp is stored before the request, so a failing download is not retried
            // until another day has passed.
            appHelper2.saveLongPref(context, "common_cfg", "updateNewsFileTS", toServerTime);
            ActivationHelper apiClient = ActivationHelper.InstanceHolder.instance;
            Context context2 = this.contextRef.get();
            MessageQueue.QueueItem queueItem = new MessageQueue.QueueItem(5);
            queueItem.fileNameWPath = "updateNews.json";
            queueItem.fileType = "fileToDiskCurrentDir";
            ActivationHelper.HttpResult requestFile = apiClient.downloadFile(context2, queueItem, AtraxKT.serverConfig, "download/binary".concat("_POST"), null);
            // A failed status or a missing saved path is only logged; the parsing below still
            // reads whatever file is on disk.
            if (requestFile.statusCode == HttpURLConnection.HTTP_OK) {
                if (requestFile.respDataMap == null) {
                    LogFiles.logMessage("(downloadNewsFile respDataMap == null) ", null);
                } else {
                    String savedPath = (String) requestFile.respDataMap.get("fileNameWithPath");
                    if (savedPath == null || savedPath.isEmpty()) {
                        LogFiles.logMessage("(downloadNewsFile update new file empty) ", null);
                    }
                }
            }
        }
        ArrayList list2;
        // s names the current parse stage, so the catch block logs where the JSONException arose.
        String s = "(parseUpdateNews:JSONArray parse) ";
        String readTextFile = this.fragment.settings.readTextFromFile(absolutePath);
        // An empty read, text that is not an array, or an empty array leaves list null, and
        // nothing is posted.
        if (!readTextFile.isEmpty()) {
            try {
                JSONArray jSONArray = new JSONArray(readTextFile);
                if (jSONArray.length() != 0) {
                    list2 = new ArrayList();
                    s = "(parseUpdateNews:JSONObject parse) ";
                    for (int i = 0; i < jSONArray.length(); i++) {
                        JSONObject jSONObject = jSONArray.getJSONObject(i);
                        list2.add(new NewsItem(this.fragment.packageHelper.getStringOrEmpty(jSONObject, "version"), this.fragment.packageHelper.getStringOrEmpty(jSONObject, "changes")));
                    }
                    if (list2.size() != 0) {
                        list = list2;
                    }
                }
            } catch (JSONException e) {
                LogFiles.logMessage(s, e);
            }
        }
        list2 = list;
        // The context is checked again because the download and parse may take long enough for it
        // to be released.
        if (!(list2 == null || this.contextRef.get() == null)) {
            new Handler(Looper.getMainLooper()).post(new ActivityActionTask(this, list2, 7));
        }
    }
}
