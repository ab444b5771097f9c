package app.ui;

import java.util.Objects;

import okhttp3.internal.http2.ErrorCode;

/**
 * Removes a pushed stream's entry from the connection on a named worker thread.
 */
public final class PushResetTask extends NamedThreadTask {
    public final Connection connection;
    public final int streamId;

    public PushResetTask(Connection connection, Object[] objectArray, int n, ErrorCode errorCode) {
        // The format's two %s placeholders are filled from objectArray.
        super("OkHttp %s Push Reset[%s]", objectArray);
        this.connection = connection;
        this.streamId = n;
    }

    @Override
    public final void doWork() {
        // Throws NullPointerException if the connection has no push observer, before the map is
        // touched.
        Objects.requireNonNull(this.connection.pushObserver);
        // The removal is done while holding the connection's monitor.
        synchronized (this.connection) {
            this.connection.pushStreams.remove(this.streamId);
            return;
        }
    }
}
