/*
 * Uploads one queued file to the server's /api/upload endpoint as a multipart POST, run through
 * call(). call() checks the queue item and session, checks the network, builds the request headers
 * and a form-data body, refreshes tokens, and then sends the request and turns the status code
 * into an ActivationHelper.HttpResult. Items are removed from the file queue on success, on 413,
 * 400 and 406, and when the file cannot be read; other failures leave them queued. The finally
 * block publishes the result and passes the current item and retry flag to finishQueueItem on
 * every exit from the try, early returns included.
 */
package app.ui;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.ByteString;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public final class FileUploadCallable implements Callable {
    public final Foreground_Service foregroundService;
    public final MessageQueue.QueueItem queueItem;
    public final ServerConfig session;
    
    public FileUploadCallable(Foreground_Service p_foregroundService, MessageQueue.QueueItem p_queueItem,
    		ServerConfig p_session) {
        super();
        foregroundService = p_foregroundService;
        queueItem = p_queueItem;
        session = p_session;
    }

    @Override
    public final Object call() {
        ActivationHelper service = foregroundService.apiClient;
        Foreground_Service serviceContext = foregroundService.serviceContext;
        MessageQueue.QueueItem item = this.queueItem;
        // Starts true. It is set false when the first network check fails or an IOException
        // occurs. For any other non-200 upload response, isRetryableStatus sets it.
        // finishQueueItem receives it.
        boolean canRetry = true;
        // This placeholder collects the early errors. Once the token refresh runs, its result
        // replaces this object.
        ActivationHelper.HttpResult res = new ActivationHelper.HttpResult();
        try {
            if (item == null) {
                res.statusCode = -7;
                res.message = serviceContext.getString(R.string.http_connectionError) + " (queueFile == null)";
                LogFiles.logMessage("(api_upload_POST) " + res.message, null);
            }
            else if (session == null) {
                res.statusCode= -100;
                res.message = serviceContext.getString(R.string.http_connectionError) + " (recLP == null)";
                LogFiles.logMessage("(api_upload_POST) " + res.message, null);
            } else {
                // res is passed in, so the returned result holds whatever the check leaves in it
                // when the network is unavailable.
                if ( ! JsonHelper.InstanceHolder.instance.checkNetworkConnection(serviceContext, res) ) {
                    canRetry = false;
                    return res;
                }
                
                Request.Builder request = service.newRequestBuilder(session, "/api/upload",
                        session.getStandbyDriver().accessToken, "text/plain");

                // The queue timestamp is in milliseconds and the header carries whole seconds,
                // e.g. 1234567 ms becomes "1234".
                request.addHeader("Renrovel-time", String.valueOf(item.timestamp / 1000));
                // The current time is first converted to server time, then to seconds, the same
                // way as Renrovel-time.
                request.addHeader("Renrovel-currentTime",
                		String.valueOf(JsonHelper.InstanceHolder.instance.toServerTime(System.currentTimeMillis()) / 1000));
                request.addHeader("Renrovel-transfer", item.transferName);
                request.addHeader("Renrovel-fromKT4", "true");

                try {
                    // URLEncoder turns spaces into "+" and escapes non-ASCII bytes, e.g. "my
                    // file.pdf" becomes "my+file.pdf". If UTF-8 were unsupported, the raw name is
                    // sent instead.
                    request.addHeader("Renrovel-filename", URLEncoder.encode(item.fileName, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    request.addHeader("Renrovel-filename", item.fileName);
                }

                request.addHeader("Renrovel-recipient", item.recipient);
                // A link of 0 means no group, so the header is omitted.
                if (item.link != 0)
                    request.addHeader("Renrovel-group", String.valueOf(item.link));

                // The order link is sent only for the clbCmd_sendOrderLink callback, and only when
                // its data is non-null and non-empty.
                if (item.dataForCallback != null && ! item.dataForCallback.isEmpty() &&
                        "clbCmd_sendOrderLink".equals(item.callbackCmd)) {

                    request.addHeader("Renrovel-orderLink", item.dataForCallback);
                }

                // The type is guessed from the file extension alone, e.g. "a.txt" gives
                // "text/plain". An unknown extension yields null, which falls back to "file/bin".
                String contentType = URLConnection.guessContentTypeFromName(item.fileName);
                if (contentType == null)
                    contentType = "file/bin";

                MediaType fileType = MediaType.parse(contentType);

                File file = new File(item.fileNameWPath);

                // A random UUID serves as the multipart boundary, so it is unlikely to occur
                // inside the file bytes.
                String boundaryText = UUID.randomUUID().toString();
                MediaType mixedType = MultipartBody.MIXED;

                ArrayList<MultipartBody.Part> list = new ArrayList<>();
                ByteString boundary;
                boundary = ByteString.encodeUtf8(boundaryText);

                // form-data multipart body holding the single file part
                MediaType formType = MultipartBody.FORM;
                Objects.requireNonNull(formType, "type == null");
                if (!formType.type().equals("multipart")) {
                    throw new IllegalArgumentException("multipart != " + formType);
                }

                // The single part is the form field "file", carrying the queue item's file name.
                // RequestBody.create(MediaType, File) reads the file only when the body is
                // written, so a missing file fails at send time rather than here.
                list.add(MultipartBody.Part.createFormData("file",
                        item.fileName, RequestBody.create(fileType, file)));

                if (list.isEmpty()) {
                    throw new IllegalStateException("Multipart body must have at least one part.");
                }

                MultipartBody.Builder multipart = new MultipartBody.Builder(boundary.utf8()).setType(formType);
                for (MultipartBody.Part part : list) {
                    multipart.addPart(part);
                }
                request.method("POST", multipart.build());
                Request builtRequest = request.build();
                
                // The token refresh must succeed before the upload. Its result becomes res, so a
                // non-200 refresh is returned as is. A 503 marks the server unavailable and any
                // other code marks it available.
                res = service.refreshTokens(serviceContext, session);
                
                if (res.statusCode != 200) {
                    service.setServerAvailable(serviceContext, res.statusCode != 503);

                    return res;
                }
                
                // A second network check runs because the refresh took time. A failure here
                // returns without changing canRetry.
                if ( ! JsonHelper.InstanceHolder.instance.checkNetworkConnection(serviceContext, res) )
                    return res;

                // The file is checked only after the refresh. A missing file, an unreadable file
                // or a directory gives status -10 and message text ending in "-10". The item is
                // dropped, but canRetry stays true.
                if ( ! file.canRead() || ! file.exists() || file.isDirectory()) {
                    LogFiles.logMessage("(api_upload_POST:file == !file.canRead() || !file.exists() || file.isDirectory())", null);
                    res.statusCode = -10;
                    res.message = serviceContext.getString(R.string.http_connectionError) + res.statusCode;
                    if(item.updateMessageWindow)
                        serviceContext.updateMessageStatus(item, 2);
                    // removeQueueItem's return value replaces item, and that value is what
                    // finishQueueItem receives in the finally block.
                    item = service.fileQueue.removeQueueItem(item);

                    return res;
                }

                res.message = "";
                try {
                	// A synchronous OkHttp call, so this thread blocks until the response arrives
                	// or an IOException is thrown.
                	Response resp = service.httpClient.newCall(builtRequest).execute();

                    res.statusCode = resp.code();
                    service.setServerAvailable(serviceContext, res.statusCode != 503);
                    // The whole body is read into a string. An IOException while reading it is
                    // handled by the same catch as a failed send.
                    res.body = ( resp.body() != null ) ? resp.body().string() : "";

                    // A 413 (file too large), 400 or 406 response removes the item from the queue,
                    // so the same upload is not sent again. Items flagged updateMessageWindow get
                    // status 2 first.
                    switch(res.statusCode) {
                    case 413:
                          LogFiles.logMessage("(api_upload_POST:resp HTTP_REP__FILE_MULTIPART_SIZE_EXCEEDED) " + res.statusCode + res.body, null);
                          res.message = serviceContext.getString(R.string.http_fileSizeExceeded);
                        if(item.updateMessageWindow)
                            serviceContext.updateMessageStatus(item, 2);
                        item = service.fileQueue.removeQueueItem(item);
                          break;
                    case 400:
                        LogFiles.logMessage("(api_upload_POST:resp HTTP_REP__BAD_REQUEST) " + res.statusCode + res.body, null);
                        res.message = serviceContext.getString(R.string.http_badRequest);
                        if(item.updateMessageWindow)
                            serviceContext.updateMessageStatus(item, 2);
                        item = service.fileQueue.removeQueueItem(item);
                        break;
                    case 406:
                        LogFiles.logMessage("(api_upload_POST:resp HTTP_REP__ERROR_FROM_FRAMEWORK) " + res.statusCode + res.body, null);
                        res.message = serviceContext.getString(R.string.http_badRequest);
                        if(item.updateMessageWindow)
                            serviceContext.updateMessageStatus(item, 2);
                        item = service.fileQueue.removeQueueItem(item);
                        break;
                    default:
                    	if (res.statusCode != 200) {
                    		// Any other non-200 code leaves the item queued, and isRetryableStatus
                    		// decides whether it is tried again.
                    		canRetry = service.isRetryableStatus(res.statusCode);
                            LogFiles.logMessage("(api_upload_POST:resp != HTTP_REP__OK) " + res.statusCode + ": " + res.body, null);
                            res.message = serviceContext.getString(R.string.http_connectionError) + res.statusCode;
                    	}
                    	else {
                            // On success the raw response body is exposed to consumers under the
                            // key "RECEIVED_DATA".
                            res.respDataMap = new HashMap();
                    		res.respDataMap.put("RECEIVED_DATA", res.body);
                    		item = service.fileQueue.removeQueueItem(item);
                            res.statusCode= 200;
                            res.message = "";
                    	}
                    }
                } catch (IOException ex) {
                    // Any I/O failure, whether connecting, sending or reading the body, gives
                    // status -5, keeps the item queued and disables retry. A timeout also marks
                    // the server unavailable and replaces the message with the connection-failed
                    // and timeout texts.
                    res.statusCode = -5;
                    LogFiles.logMessage(String.format("(api_upload_POST:response.body().string()) code = %d, msg = %s, excptMsg = ", res.statusCode, res.message), ex);
                    res.body = null;
                    res.message = serviceContext.getString(R.string.http_connectionError) + ex.toString();
                    if (ex instanceof SocketTimeoutException) {
                        service.setServerAvailable(serviceContext, false);
                        res.message = serviceContext.getString(R.string.http_connectionFailed) +
                        		"\n" + serviceContext.getString(R.string.http_connectionTimeOut);
                    }
                    canRetry = false;
                }
            }
            // The finally block still runs after this return and sees the final res and item.
            return res;//now send from finally block
        } finally {
            // Publishing comes before finishQueueItem, so listeners get the result before the
            // queue entry is finalised. item may be null here, or the value returned by
            // removeQueueItem.
            service.publishResult(res);
            service.finishQueueItem(item, canRetry);
        }
    }
}
