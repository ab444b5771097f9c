package okhttp3.internal.http2;

import java.io.IOException;
import java.util.Objects;

import app.ui.NamedThreadTask;

public final class PushDataTask extends NamedThreadTask {
    public final int streamId;
    public final okio.Buffer sink;
    public final int byteCount;

    public final Http2Connection connection;

    @Override
    public final void doWork() {
        // An IOException from any step ends the task silently, so the stream then stays in the
        // pushed requests.
        try {
            PushObserver streamState = connection.pushObserver;
            okio.Buffer sink = this.sink;
            int byteCount = this.byteCount;
            // A null stream state throws NullPointerException before the sink or writer are
            // touched.
            Objects.requireNonNull(streamState);
            sink.skip(byteCount);
            connection.writer.rstStream(streamId, ErrorCode.CANCEL);
            // The pushed requests are changed only under the connection's lock, and only after the
            // reset was written.
            synchronized (connection) {
                connection.currentPushRequests.remove(streamId);
            }
        } catch (IOException ignored) {
        }
    }


    public PushDataTask(Http2Connection connection, Object[] args, int streamId, okio.Buffer sink, int byteCount, boolean finished) {
        super("OkHttp %s Push Data[%s]", args);
        this.connection = connection;
        this.streamId = streamId;
        this.sink = sink;
        this.byteCount = byteCount;
    }
}
