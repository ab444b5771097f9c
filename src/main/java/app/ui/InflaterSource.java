package app.ui;

import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import okio.n8JlC6Wx6sAtTwKnq13LHAhoSSY2yaOAUNun1XR8WGco1azNFu;

/**
 * Streams the bytes an Inflater decompresses from a buffered source, feeding it one buffer segment
 * at a time.
 */
public final class InflaterSource implements DataSource {
    public final BufferedDataSource source;
    public final Inflater inflater;

    /**
     * Number of bytes handed to the inflater as input that have not yet been released from the
     * source's buffer.
     */
    public int pendingBytes;

    public boolean closed;

    public InflaterSource(BufferedDataSource source, Inflater inflater) {
        this.source = source;
        this.inflater = inflater;
    }

    /**
     * When the inflater has processed compressed data remaining in the buffer, we must release those
     * bytes from the buffer.
     */
    public final void releaseInflatedBytes() {
        if (pendingBytes == 0) return;
        // Only bytes the inflater has consumed are skipped. For example, 100 bytes handed over
        // with 30 remaining skips 70 and leaves pendingBytes at 30.
        int toRelease = pendingBytes - inflater.getRemaining();
        pendingBytes -= toRelease;
        source.skip(toRelease);
    }

    @Override
    public final long read(n8JlC6Wx6sAtTwKnq13LHAhoSSY2yaOAUNun1XR8WGco1azNFu sink, long byteCount) {
        try {
            if (closed) throw new IllegalStateException("closed");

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
                        BufferSegment head = source.buffer().n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO_3;
                        // Only the head segment is handed over. pendingBytes records its size so
                        // it can be released later.
                        pendingBytes = head.limit - head.pos;
                        inflater.setInput(head.data, head.pos,
                                pendingBytes);
                    }
                }
                // Decompress the inflater's compressed data into the sink.
                try {
                    BufferSegment tail = sink.hMz86c9CBp7x0w7b039xuEP65G0vRY619524PSv66g8ko6VEg7YkVxlcMHNQ(1);
                    // The inflater writes into the free space of the sink's tail segment, which
                    // holds at most 8192 bytes.
                    int bytesInflated = inflater.inflate(tail.data, tail.limit,
                            (int) Math.min(8192L, 8192 - tail.limit));
                    if (bytesInflated > 0) {
                        tail.limit += bytesInflated;
                        sink.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO_2 += bytesInflated;
                        // Returns after the first non-empty inflate, even if fewer than byteCount
                        // bytes were produced.
                        return bytesInflated;
                    }
                    if (inflater.finished() || inflater.needsDictionary()) {
                        releaseInflatedBytes();
                        // If nothing was written, the tail segment taken above is popped and
                        // recycled so the sink keeps no empty segment.
                        if (tail.pos == tail.limit) {
                            sink.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO_3 = tail.pop();
                            ObjectPool2.recycle(tail);
                        }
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
