/*
 * Wraps an upstream okio source so that each chunk a caller reads is also written to a
 * BufferedByteSink. A CacheRequest is aborted when reading fails or the remaining data cannot be
 * drained. The shared closed flag decides whether the sink close or the abort still has to run.
 */
package app.ui;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;
import okhttp3.internal.cache.CacheRequest;
import okhttp3.internal.http.HttpCodec;
import okio.BufferedSource;
import okio.Source;
import okio.Timeout;

// Reads from the upstream source and copies every chunk read into the buffered sink
public final class ReadSource implements Source {
    public final BufferedSource source;
    public final BufferedByteSink buffer;
    public final CacheRequest timeout;
    public boolean closed;

    public ReadSource(BufferedSource upstream, CacheRequest abortHandle, BufferedByteSink interleavedSink) {
        source = upstream;
        timeout = abortHandle;
        buffer = interleavedSink;
    }

    @Override
    public long read(okio.Buffer sink, long byteCount) {
        try {
            long read = 0;
            try {
                read = source.read(sink, byteCount);
            } catch (IOException e) {
                // The cache request is aborted only while closed is false, and then the read
                // failure goes on to the caller.
                if (!closed) {
                    closed = true;
                    timeout.abort();
                }
                throw e;
            }
            if (read == -1L) {
                // At end of stream the sink is closed, and the flag stops a repeated -1 read from
                // closing it twice.
                if (!closed) {
                    closed = true;
                    buffer.close();
                }
                return -1L;
            } else {
                // The new bytes sit at the end of sink, so the copy starts at size minus read:
                // with 100 bytes already in sink and 20 read, size is 120 and offsets 100 to 119
                // are copied.
                sink.copyTo(buffer.buffer(), sink.size() - read, read);
                buffer.emit();
                return read;
            }
        } catch (Throwable th) {
            // Checked exceptions pass through rethrow because read declares none; the return is
            // never reached but the compiler needs it.
            rethrow(th);
            return -1;
        }
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            // Draining reads to end of stream through read, which closes the sink; if draining
            // fails within the timeout, the cache request is aborted instead.
            if (!Util.discard(this, HttpCodec.DISCARD_STREAM_TIMEOUT_MILLIS, timeUnit)) {
                closed = true;
                timeout.abort();
            }
        }
        // Upstream is closed on every path.
        source.close();
    }

    @Override
    public Timeout timeout() {
        return source.timeout();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; at the call site
        // T is inferred as an unchecked type.
        throw (T) thrown;
    }
}
