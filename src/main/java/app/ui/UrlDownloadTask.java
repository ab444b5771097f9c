/*
 * Runs one HTTP GET through the client held by the ActivationHelper and packs the outcome into an
 * ActivationHelper.HttpResult. It checks the URL and the network, builds and executes the request,
 * and updates the helper's server-availability flag from the status code. A 200 either streams the
 * body to disk through the helper or returns it in a map. Any other status, or a failed step,
 * returns a result whose message is the connection-error text with details.
 */
package app.ui;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Result is an ActivationHelper.HttpResult whose negative codes are local failures (-100 no URL, -2 bad
 * request, -5 I/O, -17 empty body); other codes are HTTP statuses.
 */
public final class UrlDownloadTask implements Callable<Object> {
  /**
   * Supplies the shared httpClient, the server-availability setter and the disk-saving routine.
   */
  public final ActivationHelper request;
  public final Context context;
  public final String url;
  public final String fileName;
  public final String fileDir;
  public final boolean saveToDisk;
  public final boolean includeResponseData;

  @Override
  public final Object call() {
    ActivationHelper.HttpResult result = new ActivationHelper.HttpResult();
    if (url == null || url.isEmpty()) {
      result.statusCode = -100;
      LogFiles.logMessage("(downloadFromURL_GET) "
          .concat(result.message = context.getString(R.string.http_connectionError)
              .concat(" (url == null || url.isEmpty())")), null);
      return result;
    }
    // When this check fails, the result is returned as the check left it, with no request made.
    if (!JsonHelper.InstanceHolder.instance.checkNetworkConnection(context, result)) {
      return result;
    }
    result.message = "";

    Request httpRequest;
    try {
      Request.Builder builder = new Request.Builder();
      builder.url(url);
      httpRequest = builder.build();
    } catch (IllegalArgumentException | IllegalStateException e) {
      result.statusCode = -2;
      LogFiles.logMessage("(downloadFromURL_GET) "
          .concat(result.message = context.getString(R.string.http_connectionError)
              .concat("(conn == null)")), e);
      return result;
    }

    Response response;
    String body;
    try {
      // The status is stored in result.statusCode here, and any code other than 503 marks the
      // server available, so a 500 still counts as available.
      response = request.httpClient.newCall(httpRequest).execute();
      // 503 marks the server as unavailable
      request.setServerAvailable(context, (result.statusCode = response.code()) != 503);
      ResponseBody responseBody = response.body();
      // The body is read into memory only when it is not going to disk and is either needed by the
      // caller or is an error body to log. For example, a 404 with saveToDisk false is read so it
      // can be logged below.
      if (responseBody != null && (result.statusCode != 200 || includeResponseData) && !saveToDisk) {
        body = responseBody.string();
        result.body = body;
        // An empty body overrides the HTTP status, so an empty 500 response comes back as -17.
        if (body.isEmpty()) {
          LogFiles.logMessage("(downloadFromURL_GET:response.body().string() == null || isEmpty())", null);
          result.message = context.getString(R.string.http_connectionError)
              .concat(context.getString(R.string.http_epmtyResponse));
          result.statusCode = -17;
          return result;
        }
      } else {
        body = "";
        // With saveToDisk and a 200, the body is left open because downloadFileAndSaveToDisk reads
        // it from the response.
        if (responseBody != null && !(saveToDisk && result.statusCode == 200)) {
          responseBody.close();
        }
      }
    } catch (IOException e) {
      result.statusCode = -5;
      LogFiles.logMessage(String.format("(downloadFromURL_GET:response.body().string()) code = %d, msg = %s, excptMsg = ",
          Integer.valueOf(-5), result.message), e);
      result.body = null;
      result.message = context.getString(R.string.http_connectionError).concat(e.toString());
      // A timeout also marks the server unavailable and swaps in the failed-plus-timeout wording.
      if (e instanceof SocketTimeoutException) {
        request.setServerAvailable(context, false);
        String failed = context.getString(R.string.http_connectionFailed);
        String timeOut = new StringBuilder("\n")
            .append(context.getString(R.string.http_connectionTimeOut))
            .toString();
        result.message = failed.concat(timeOut);
      }
      return result;
    }

    int code = result.statusCode;
    // Only exactly 200 is a success; 201 or 204 take the error path.
    if (code == 200) {
      if (saveToDisk) {
        try {
          request.downloadFileAndSaveToDisk(context, false, false, true, fileName, fileDir, response);
        } catch (IOException e) {
          LogFiles.logMessage("(downloadFromURL_GET:downloadFileAndSaveToDisk_getStringResult) ", e);
          result.message = context.getString(R.string.http_connectionError).concat(e.toString());
          result.statusCode = -5;
          return result;
        }
      }
      if (includeResponseData) {
        (result.respDataMap = new HashMap<>()).put("RECEIVED_DATA", body);
      }
      result.statusCode = 200;
      result.message = "";
      return result;
    }
    // The code and body are joined without a separator, e.g. "404" followed directly by the error
    // page text.
    LogFiles.logMessage("(downloadFromURL_GET:resp) "
        .concat(String.valueOf(code).concat(body)), null);
    String error = context.getString(R.string.http_connectionError);
    result.message = error.concat(String.valueOf(result.statusCode));
    return result;
  }

  public UrlDownloadTask(ActivationHelper request, Context context, String url, String fileName,
                         String fileDir, boolean saveToDisk, boolean includeResponseData) {
    this.request = request;
    this.context = context;
    this.url = url;
    this.fileName = fileName;
    this.fileDir = fileDir;
    this.saveToDisk = saveToDisk;
    this.includeResponseData = includeResponseData;
  }

}
