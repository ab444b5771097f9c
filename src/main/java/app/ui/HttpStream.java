/*
 * Contract for one HTTP exchange: writing request headers, opening a body sink of a given length,
 * flushing and finishing the request, reading response headers and body, and cancelling.
 */
package app.ui;

import java.net.ProtocolException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.http2.StreamResetException;

public interface HttpStream {
    void cancel();

    void finishRequest();

    void flushRequestBody();

    Response.Builder readResponseHeaders(boolean flag) throws ProtocolException, StreamResetException;

    ResponseBody readResponse(Response httpResponse);

    okio.Sink openSource(Request httpRequest, long length);

    void writeHeaders(Request httpRequest) throws ConnectionShutdownException;
}
