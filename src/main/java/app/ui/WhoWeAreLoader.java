/*
 * Fetches whoweare data from the server, parses it with Gson into a NewsList, and stores its items
 * as sosList.lst in the standby driver's user directory. loadWhoWeAre returns the HttpResult it
 * received, with status and message rewritten to report a parse failure (-4) or success.
 */
package app.ui;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.net.HttpURLConnection;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class WhoWeAreLoader {

    public WhoWeAreLoader() {}

    public final ActivationHelper.HttpResult loadWhoWeAre(Context context, ServerConfig standbySC) {

        ActivationHelper.HttpResult res = ActivationHelper.InstanceHolder.instance.sendRequest(context, standbySC, "whoweare", "whoweare_GET");
        if (res.statusCode != HttpURLConnection.HTTP_OK) {
            return res;
        }

        // If the map has no RECEIVED_DATA entry, receivedData is null, Gson returns null, and the
        // call ends as a parse failure.
        String receivedData = res.respDataMap == null ? null : (String) res.respDataMap.get("RECEIVED_DATA");
        // A 200 reply with a null or empty map is returned unchanged, and the stored file is left
        // alone.
        if (res.respDataMap == null || res.respDataMap.isEmpty()) {
            return res;
        }

        NewsList newsList = null;
        try {
            NewsList parsed = (NewsList) new Gson().fromJson(receivedData, new NewsListTypeToken().getType());
            if (parsed != null) {
                newsList = parsed;
            } else {
                LogFiles.logMessage("(parseWhoWeAre:whoWeAre == null) ", null);
            }
        } catch (JsonParseException e) {
            LogFiles.logMessage("(parseWhoWeAre:Gson parse) ", e);
        }
        if (newsList == null) {
            res.message = context.getString(R.string.internalError_colon).concat(" parse whoweare");
            res.statusCode = -4;
            return res;
        }

        String driverName = standbySC.getStandbyDriver().login;
        // Holding this instance's lock keeps two calls on the same loader from writing the file at
        // once.
        synchronized (this) {
            String path = LogFiles.internalDir + AtraxKT.pathSeparator + "usr_data" + AtraxKT.pathSeparator + driverName + AtraxKT.pathSeparator + "sosList.lst";
            ConfigStore instance = ConfigStore.InstanceHolder.INSTANCE;
            // When there are no items, the stored list is deleted instead of saved as an empty
            // file.
            if (newsList.getData() == null || newsList.getData().getItems() == null || newsList.getData().getItems().isEmpty()) {
                instance._deleteFile(path);
            } else {
                instance.saveFile_arrayList(path, newsList.getData().getItems());
            }
        }
        res.statusCode = HttpURLConnection.HTTP_OK;
        res.message = "";
        return res;
    }
}
