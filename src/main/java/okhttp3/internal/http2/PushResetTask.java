/*
 * A named-thread task that drops a pushed stream's pending request from its connection, after
 * requiring that the connection has a push observer.
 */
package okhttp3.internal.http2;

import java.util.Objects;

import app.ui.NamedThreadTask;

public final class PushResetTask extends NamedThreadTask {
    public final Http2Connection connection;
    public final int streamId;

    public PushResetTask(Http2Connection connection, Object[] objectArray, int n, ErrorCode errorCode) {
        super("OkHttp %s Push Reset[%s]", objectArray);
        this.connection = connection;
        this.streamId = n;
    }

    @Override
    public final void doWork() {
        // Throws NullPointerException when there is no push observer, before any lock is taken or
        // any request is removed.
        Objects.requireNonNull(this.connection.pushObserver);
        // Holds the connection's own monitor while it edits currentPushRequests.
        synchronized (this.connection) {
            this.connection.currentPushRequests.remove(this.streamId);
            return;
        }
    }
}
