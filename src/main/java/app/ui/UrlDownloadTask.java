package app.ui;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Result is an ApiClient.ApiResult whose negative codes are local failures (-100 no URL, -2 bad
 * request, -5 I/O, -17 empty body); other codes are HTTP statuses.
 */
public final class UrlDownloadTask implements Callable<Object> {
  public final ApiClient request;
  public final Context context;
  public final String url;
  public final String fileName;
  public final String fileDir;
  public final boolean saveToDisk;
  public final boolean includeResponseData;

  @Override
  public final Object call() {
    ApiClient.ApiResult result = new ApiClient.ApiResult();
    if (url == null || url.isEmpty()) {
      result.code = -100;
      ErrorLogger.logError("(downloadFromURL_GET) "
          .concat(result.message = context.getString(R.string.http_connectionError)
              .concat(" (url == null || url.isEmpty())")), null);
      return result;
    }
    // On failure the result is returned as the checker filled it in.
    if (!ConnectionChecker.Holder.INSTANCE.checkConnection(context, result)) {
      return result;
    }
    result.message = "";

    HttpRequest httpRequest;
    try {
      HttpRequest.Builder builder = new HttpRequest.Builder();
      builder.setUrl(url);
      httpRequest = builder.build();
    } catch (IllegalArgumentException | IllegalStateException e) {
      result.code = -2;
      ErrorLogger.logError("(downloadFromURL_GET) "
          .concat(result.message = context.getString(R.string.http_connectionError)
              .concat("(conn == null)")), e);
      return result;
    }

    HttpResponse response;
    String body;
    try {
      response = ((HttpCall) request.httpClient.newCall(httpRequest)).execute();
      // 503 marks the server as unavailable
      request.setServerReachable(context, (result.code = response.code) != 503);
      HttpResponseBody responseBody = response.body;
      // When saving to disk the body stays unread, so the response can be handed whole to
      // downloadFileAndSaveToDisk.
      if (responseBody != null && (result.code != 200 || includeResponseData) && !saveToDisk) {
        body = responseBody.string();
        result.responseBody = body;
        // An empty body fails with -17 even when the status was 200.
        if (body.isEmpty()) {
          ErrorLogger.logError("(downloadFromURL_GET:response.body().string() == null || isEmpty())", null);
          result.message = context.getString(R.string.http_connectionError)
              .concat(context.getString(R.string.http_epmtyResponse));
          result.code = -17;
          return result;
        }
      } else {
        body = "";
      }
    } catch (IOException e) {
      result.code = -5;
      ErrorLogger.logError(String.format("(downloadFromURL_GET:response.body().string()) code = %d, msg = %s, excptMsg = ",
          Integer.valueOf(-5), result.message), e);
      result.responseBody = null;
      result.message = context.getString(R.string.http_connectionError).concat(e.toString());
      // Only a timeout marks the server unreachable and replaces the message.
      if (e instanceof SocketTimeoutException) {
        request.setServerReachable(context, false);
        String failed = context.getString(R.string.http_connectionFailed);
        String timeOut = new StringBuilder("\n")
            .append(context.getString(R.string.http_connectionTimeOut))
            .toString();
        result.message = failed.concat(timeOut);
      }
      return result;
    }

    int code = result.code;
    if (code == 200) {
      if (saveToDisk) {
        try {
          request.downloadFileAndSaveToDisk(context, false, false, true, fileName, fileDir, response);
        } catch (IOException e) {
          ErrorLogger.logError("(downloadFromURL_GET:downloadFileAndSaveToDisk_getStringResult) ", e);
          result.message = context.getString(R.string.http_connectionError).concat(e.toString());
          result.code = -5;
          return result;
        }
      }
      // With saveToDisk set, body is "", so RECEIVED_DATA holds an empty string.
      if (includeResponseData) {
        (result.extras = new HashMap<>()).put("RECEIVED_DATA", body);
      }
      result.code = 200;
      result.message = "";
      return result;
    }
    // For other statuses the message ends with the code; for 404 it ends in "404".
    ErrorLogger.logError("(downloadFromURL_GET:resp) "
        .concat(String.valueOf(code).concat(body)), null);
    String error = context.getString(R.string.http_connectionError);
    result.message = error.concat(String.valueOf(result.code));
    return result;
  }

  public UrlDownloadTask(ApiClient request, Context context, String url, String fileName,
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
