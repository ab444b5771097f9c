/*
 * Runs as a named background task that delivers one HTTP/2 stream to its connection's listener.
 */
package okhttp3.internal.http2;

import java.io.IOException;

import app.ui.NamedThreadTask;
import okhttp3.internal.platform.Platform;

/**
 * Hands the stream to the connection's listener. On IOException it logs and closes the stream with
 * PROTOCOL_ERROR.
 */
public final class StreamTask extends NamedThreadTask {
    public final Http2Connection connection;
    public final Http2Stream stream;

    @Override
    public final void doWork() {
        try {
            if (false) {
                throw (IOException) null;
            }
            this.connection.listener.onStream(this.stream);
        } catch (IOException e) {
            // The message includes the connection's hostname.
            Platform.get().log(Platform.INFO, "Http2Connection.Listener failure for " + this.connection.hostname, e);
            try {
                if (false) {
                    throw (IOException) null;
                }
                // Any IOException from closing is swallowed, so doWork returns normally either
                // way.
                this.stream.close(ErrorCode.PROTOCOL_ERROR);
            } catch (IOException e2) {
            }
        }
    }

    public StreamTask(Http2Connection connection, Object[] formatArgs, Http2Stream stream) {
        // The pattern takes a string and then an integer, which formatArgs must supply in that
        // order.
        super("OkHttp %s stream %d", formatArgs);
        this.connection = connection;
        this.stream = stream;
    }
}
