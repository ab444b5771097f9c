package app.ui;

import java.net.ProtocolException;

import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.http2.StreamResetException;

public interface HttpStream {
    void cancel();

    void finishRequest();

    void flushRequestBody();

    /**
     * Only this method and writeHeaders declare checked exceptions. Implementations of the other
     * methods can throw only unchecked ones.
     */
    HttpResponse.Builder readResponseHeaders(boolean flag) throws ProtocolException, StreamResetException;

    ResponseBody readResponse(HttpResponse httpResponse);

    ByteSink openSource(HttpRequest httpRequest, long length);

    void writeHeaders(HttpRequest httpRequest) throws ConnectionShutdownException;
}
