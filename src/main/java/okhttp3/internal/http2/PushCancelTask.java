package okhttp3.internal.http2;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import app.ui.NamedThreadTask;

public final class PushCancelTask extends NamedThreadTask {
    public final Http2Connection connection;
    public final int streamId;

    public PushCancelTask(Http2Connection connection, Object[] args, int streamId, List list) {
        super("OkHttp %s Push Request[%s]", args);
        this.connection = connection;
        this.streamId = streamId;
    }

    @Override
    public final void doWork() {
        // Fails with NullPointerException before any frame is written if the connection has no
        // push observer.
        Objects.requireNonNull(this.connection.pushObserver);
        try {
            // lets the IOException catch below compile
            if (false) {
                throw (IOException) null;
            }
            // Any IOException from the reset is swallowed. It also skips the removal, so that
            // stream id stays in currentPushRequests.
            this.connection.writer.rstStream(this.streamId, ErrorCode.CANCEL);
            // currentPushRequests is only changed while holding the connection's lock.
            synchronized (this.connection) {
                this.connection.currentPushRequests.remove(this.streamId);
            }
        } catch (IOException unused) {
        }
    }
}
