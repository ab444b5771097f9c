/*
 * Base for an okio Sink that passes timeout, flush and close straight to a wrapped sink. Write is
 * left to subclasses.
 */
package app.ui;

import java.io.IOException;

import okio.Sink;
import okio.Timeout;

public abstract class ForwardingSink
implements Sink {
    public final Sink delegate;

    public ForwardingSink(Sink byteSink) {
        // Rejecting null here lets every later call use delegate without a check.
        if (byteSink == null) {
            throw new IllegalArgumentException("delegate == null");
        }
        this.delegate = byteSink;
    }

    @Override
    public final Timeout timeout() {
        return this.delegate.timeout();
    }

    @Override
    public final void close() throws IOException {
        this.delegate.close();
    }

    @Override
    public final void flush() throws IOException {
        this.delegate.flush();
    }

    @Override
    public final String toString() {
        // For a subclass named Foo wrapping sink S, this prints Foo(...) with S's own text inside
        // the parentheses.
        return this.getClass().getSimpleName() + "(" + this.delegate.toString() + ")";
    }
}
