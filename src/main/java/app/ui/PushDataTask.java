package app.ui;

import java.io.IOException;
import java.util.Objects;

import okhttp3.internal.http2.ErrorCode;

public final class PushDataTask extends NamedThreadTask {
    public final int streamId;
    public final okio.n8JlC6Wx6sAtTwKnq13LHAhoSSY2yaOAUNun1XR8WGco1azNFu sink;
    public final int byteCount;

    public final ConnectionHandle connection;

    @Override
    public final void doWork() {
        // An IOException from any step ends the task silently, so the stream then stays in the
        // streams map.
        try {
            StreamState streamState = connection.streamState;
            okio.n8JlC6Wx6sAtTwKnq13LHAhoSSY2yaOAUNun1XR8WGco1azNFu sink = this.sink;
            int byteCount = this.byteCount;
            // A null stream state throws NullPointerException before the sink or writer are
            // touched.
            Objects.requireNonNull(streamState);
            sink.gLpm2DJJ67QjYSXsk6eexOIf5IOV2QrwLx8YqYcloAJzjXcZqKteSObJQ9yj(byteCount);
            connection.writer.resetStream(streamId, ErrorCode.CANCEL);
            // The streams map is changed only under the connection's lock, and only after the
            // reset was written.
            synchronized (connection) {
                connection.streams.remove(streamId);
            }
        } catch (IOException ignored) {
        }
    }


    public PushDataTask(ConnectionHandle connection, Object[] args, int streamId, okio.n8JlC6Wx6sAtTwKnq13LHAhoSSY2yaOAUNun1XR8WGco1azNFu sink, int byteCount, boolean finished) {
        super("OkHttp %s Push Data[%s]", args);
        this.connection = connection;
        this.streamId = streamId;
        this.sink = sink;
        this.byteCount = byteCount;
    }
}
