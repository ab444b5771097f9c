/*
 * Supplies a value on demand; produce returns an untyped Object.
 */
package app.ui;

public interface Producer<I, O> {
    public abstract Object produce();
}
