/*
 * A Writer that gathers characters into a line buffer and throws each finished line away when a
 * newline arrives or when flush or close is called.
 */
package app.ui;

import java.io.Writer;

public final class LineLogWriter extends Writer {
	public StringBuilder buffer;

	// The collected line is built and then discarded.
	public final void flushBuffer() {
		if (buffer.length() > 0) {
			buffer.toString();
			buffer.delete(0, buffer.length());
		}
	}

	@Override
	public final void close() {
		flushBuffer();
	}

	@Override
	public final void flush() {
		flushBuffer();
	}

	@Override
	public final void write(char[] cArr, int i, int i2) {
		for (int i3 = 0; i3 < i2; i3++) {
			char c = cArr[i + i3];
			// The newline itself is never buffered, so a "\r" before it stays at the end of the
			// line.
			if (c == '\n') {
				flushBuffer();
			} else {
				buffer.append(c);
			}
		}
	}

	public LineLogWriter() {
		super();
		buffer = new StringBuilder(128);
	}
}
