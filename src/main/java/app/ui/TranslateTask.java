/*
 * Runnable that translates a message's text into the standby driver's language over HTTP and
 * reports back through a MessageDeleter built for resultKey. It checks connectivity, builds the
 * request URL, downloads the response and parses the JSON array. On success it stores the text
 * with updateMessageField under callbackId. A missing connection, bad URL, non-200 or empty
 * response, or JSON error instead calls removeFromCache for that id.
 */
package app.ui;

import android.content.Context;

import java.util.HashMap;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class TranslateTask implements Runnable {
  public final MessagesFragment host;
  public final String callbackId;
  public final String text;
  public final String sourceLang;
  public final String resultKey;

  public TranslateTask(MessagesFragment host, String callbackId, String text,
      String sourceLang, String resultKey) {
    this.host = host;
    this.callbackId = callbackId;
    this.text = text;
    this.sourceLang = sourceLang;
    this.resultKey = resultKey;
  }

  @Override
  public void run() {
    Context context = host.getContext();
    String targetLang =
        AtraxKT.serverConfig.getStandbyDriver().language;
    MessageDeleter updater = new MessageDeleter(host, resultKey);

    ActivationHelper.HttpResult errorResult = new ActivationHelper.HttpResult();
    boolean connected =
        JsonHelper.InstanceHolder.instance.checkNetworkConnection(context, errorResult);
    // Without a connection the pending entry for callbackId is dropped, so nothing is left waiting
    // on a translation.
    if (!connected) {
      updater.removeFromCache(callbackId);
      return;
    }

    String url = "https://clients5.google.com/translate_a/t";
    String setting = AtraxKT.serverConfig.translationServiceAddress;
    // A configured address replaces the default only when it is non-null and non-empty.
    if (setting != null && !setting.isEmpty()) {
      url = setting;
    }
    HttpUrl requester = null;
    try {
      // HttpUrl.get throws IllegalArgumentException on a malformed address, which ends the task
      // after dropping the entry.
      requester = HttpUrl.get(url);
    } catch (IllegalArgumentException e) {
      updater.removeFromCache(callbackId);
      return;
    }

    // addQueryParameter percent-encodes each value, so the text may contain spaces or symbols.
    HttpUrl.Builder request = requester.newBuilder();
    request.addQueryParameter("client", "dict-chrome-ex");
    request.addQueryParameter("sl", sourceLang);
    request.addQueryParameter("tl", targetLang);
    request.addQueryParameter("dt", "t");
    request.addQueryParameter("q", this.text);

    HttpUrl responseObj = request.build();
    String responseStr = responseObj.toString();

    ActivationHelper.HttpResult result = ActivationHelper.InstanceHolder.instance.downloadFile(context,
        responseStr, null, null, false, true);
    HashMap data;
    // Success needs status 200 and a non-empty response map; the raw body is read from its
    // RECEIVED_DATA entry.
    if (result.statusCode == 200 && (data = result.respDataMap) != null && !data
        .isEmpty()) {

      try {
        JSONArray jsonArray = new JSONArray((String) result.respDataMap.get("RECEIVED_DATA"));
        Object firstElement = jsonArray.get(0);
        String text = null;

        // Two response shapes are accepted: [["Hallo","Hello"]] yields "Hallo" from the nested
        // array, and ["Hallo"] yields "Hallo" directly.
        if (firstElement instanceof JSONArray) {

          // Nested array: its first element holds the translated text
          text = ((JSONArray) jsonArray.get(0)).get(0).toString();

        } else if (firstElement instanceof String) {

          text = jsonArray.optString(0);

        } else {
          // Any other first element ends the task with neither an update nor a cache removal.
          return;
        }

        updater.updateMessageField(callbackId, text);
        return;

      } catch (JSONException e) {
        LogFiles.logMessage("(translate:JSONArray parse) ", e);
        String exc =
            context.getString(R.string.internalError_colon) + e.toString();
      }
    } else {

      String s =
          "(translate:error). Get code:" + result.statusCode;

      LogFiles.logMessage(s, null);
      String exc = context.getString(R.string.downloadErrorOccured);
    }

    // Reached after a JSON parse failure or a failed download.
    updater.removeFromCache(callbackId);
  }


}
