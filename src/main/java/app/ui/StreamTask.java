package app.ui;

import java.io.IOException;

import okhttp3.internal.http2.ErrorCode;

/**
 * Hands the stream to the connection's executor. On IOException it logs and closes the stream with
 * PROTOCOL_ERROR.
 */
public final class StreamTask extends NamedThreadTask {
    public final ConnectionHandle.Connection connection;
    public final Stream stream;

    @Override
    public final void doWork() {
        try {
            if (false) {
                throw (IOException) null;
            }
            this.connection.outer.executor.execute(this.stream);
        } catch (IOException e) {
            Logger2.instance.log(4, FileNames.newStringBuilder("Http2Connection.Listener failure for ").append(this.connection.outer.name).toString(), e);
            try {
                if (false) {
                    throw (IOException) null;
                }
                // A failure while closing is ignored, since nothing further can be done.
                this.stream.close(ErrorCode.PROTOCOL_ERROR);
            } catch (IOException e2) {
            }
        }
    }

    public StreamTask(ConnectionHandle.Connection connection, Object[] formatArgs, Stream stream) {
        // formatArgs must supply a string and an integer for the thread-name pattern.
        super("OkHttp %s stream %d", formatArgs);
        this.connection = connection;
        this.stream = stream;
    }
}
