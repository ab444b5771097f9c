package app.ui;

import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import okio.Buffer;
import okio.BufferedSource;
import okio.Source;
import okio.Timeout;

/**
 * Streams the bytes an Inflater decompresses from a buffered source, feeding it one buffer segment
 * at a time.
 */
public final class InflaterSource implements Source {
    public final BufferedSource source;
    public final Inflater inflater;

    /**
     * Number of bytes handed to the inflater as input that have not yet been released from the
     * source's buffer.
     */
    public int pendingBytes;

    public boolean closed;

    public InflaterSource(BufferedSource source, Inflater inflater) {
        this.source = source;
        this.inflater = inflater;
    }

    /**
     * When the inflater has processed compressed data remaining in the buffer, we must release those
     * bytes from the buffer.
     */
    public final void releaseInflatedBytes() throws IOException {
        if (pendingBytes == 0) return;
        // Only bytes the inflater has consumed are skipped. For example, 100 bytes handed over
        // with 30 remaining skips 70 and leaves pendingBytes at 30.
        int toRelease = pendingBytes - inflater.getRemaining();
        pendingBytes -= toRelease;
        source.skip(toRelease);
    }

    @Override
    public final long read(Buffer sink, long byteCount) {
        try {
            if (closed) throw new IllegalStateException("closed");
            if (byteCount == 0) return 0;

            while (true) {
                boolean sourceExhausted = false;
                if (inflater.needsInput()) {
                    releaseInflatedBytes();
                    // Once the inflater needs input, every byte handed to it must have been
                    // released.
                    if (inflater.getRemaining() != 0) throw new IllegalStateException("?");
                    if (source.exhausted()) {
                        sourceExhausted = true;
                    } else {
                        Buffer head = source.buffer();
                        // At most one segment (8192 bytes) is handed over. pendingBytes records its
                        // size so it can be released later.
                        pendingBytes = (int) Math.min(head.size(), 8192L);
                        inflater.setInput(head.snapshot(pendingBytes).toByteArray(), 0,
                                pendingBytes);
                    }
                }
                // Decompress the inflater's compressed data into the sink.
                try {
                    byte[] tail = new byte[8192];
                    // The inflater writes into a segment-sized array, at most byteCount and 8192
                    // bytes, which is then appended to the sink.
                    int bytesInflated = inflater.inflate(tail, 0,
                            (int) Math.min(byteCount, tail.length));
                    if (bytesInflated > 0) {
                        sink.write(tail, 0, bytesInflated);
                        // Returns after the first non-empty inflate, even if fewer than byteCount
                        // bytes were produced.
                        return bytesInflated;
                    }
                    if (inflater.finished() || inflater.needsDictionary()) {
                        releaseInflatedBytes();
                        return -1;
                    }
                    // No output was produced, the stream is not finished and there is no more
                    // input, so the compressed data is truncated.
                    if (sourceExhausted) throw new EOFException("source exhausted prematurely");
                } catch (DataFormatException e) {
                    throw new IOException(e);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows IOException and other checked exceptions unchanged, without declaring them.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Timeout timeout() {
        return source.timeout();
    }

    @Override
    public final void close() throws IOException {
        // Repeated calls do nothing. The inflater is ended before the source is closed.
        if (closed) return;
        inflater.end();
        closed = true;
        source.close();
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
