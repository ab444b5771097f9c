/*
 * Declares a byte sink that is both an okio Sink and an NIO WritableByteChannel. It exposes its
 * buffer, and its write methods return the sink so calls can be chained.
 */
package app.ui;

import java.nio.channels.WritableByteChannel;

import okio.ByteString;

public interface BufferedByteSink extends okio.Sink, WritableByteChannel {

    okio.Buffer buffer();

    BufferedByteSink emit();

    BufferedByteSink write(ByteString byteString);

    BufferedByteSink write(byte[] source);

    BufferedByteSink writeRange(byte[] source, int offset, int byteCount);

    /**
     * Returns a long rather than the sink, so this call ends a chain.
     */
    long writeAllFrom(okio.Source source);

    BufferedByteSink writeUtf8(String string);

    BufferedByteSink writeByte(int i);

    BufferedByteSink writeShort(int i);

    BufferedByteSink writeInt(int i);

    BufferedByteSink writeDecimalLong(long v);

    BufferedByteSink writeLong(long v);

    /**
     * Redeclared without a throws clause, so callers going through this interface need not catch
     * IOException from flush.
     */
    @Override
    void flush();
}
