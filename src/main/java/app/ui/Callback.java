/*
 * A single-method listener interface for signalling that some work has finished.
 */
package app.ui;

public interface Callback {
    void onComplete();
}
