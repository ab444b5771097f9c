package app.ui;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import okhttp3.internal.http2.ErrorCode;

public final class PushHeadersTask extends NamedThreadTask {
    public final ConnectionHandle owner;
    public final int streamId;

    public PushHeadersTask(ConnectionHandle connectionHandle, Object[] objArr, int i, List list, boolean z) {
        super("OkHttp %s Push Headers[%s]", objArr);
        this.owner = connectionHandle;
        this.streamId = i;
    }

    @Override // app.ui.NamedThreadTask
    public final void doWork() {
        ConnectionHandle connectionHandle = this.owner;
        // Throws NullPointerException before any stream is cancelled if writer is null.
        Objects.requireNonNull(connectionHandle.writer);
        try {
            // Rejects the pushed stream with CANCEL.
            connectionHandle.streamManager.cancelStream(this.streamId, ErrorCode.CANCEL);
            // The stream is removed under the connection's lock; an IOException from cancelStream
            // skips this removal.
            synchronized (connectionHandle) {
                connectionHandle.streams.remove(this.streamId);
            }
        } catch (IOException unused) {
        }
    }
}
