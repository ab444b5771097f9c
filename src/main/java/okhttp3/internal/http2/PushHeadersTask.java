/*
 * Background task that refuses a server-pushed stream. It sends RST_STREAM with CANCEL for the
 * stream id through the connection's writer, then drops that id from the connection's pending push
 * requests.
 */
package okhttp3.internal.http2;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import app.ui.NamedThreadTask;

public final class PushHeadersTask extends NamedThreadTask {
    public final Http2Connection owner;
    /**
     * HTTP/2 id of the pushed stream that is reset and then removed.
     */
    public final int streamId;

    public PushHeadersTask(Http2Connection connectionHandle, Object[] objArr, int i, List list, boolean z) {
        // The format string and its arguments go to NamedThreadTask; the other constructor
        // arguments are not stored.
        super("OkHttp %s Push Headers[%s]", objArr);
        this.owner = connectionHandle;
        this.streamId = i;
    }

    @Override // app.ui.NamedThreadTask
    public final void doWork() {
        Http2Connection connectionHandle = this.owner;
        // Throws NullPointerException before anything is written if the connection has no writer.
        Objects.requireNonNull(connectionHandle.writer);
        try {
            connectionHandle.writer.rstStream(this.streamId, ErrorCode.CANCEL);
            // The stream is removed under the connection's lock; an IOException from rstStream
            // skips this removal.
            synchronized (connectionHandle) {
                connectionHandle.currentPushRequests.remove(this.streamId);
            }
        } catch (IOException unused) {
        }
    }
}
