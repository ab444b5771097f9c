/*
 * Declares two no-argument callbacks, one for lock status and one for finished operations.
 */
package app.ui;

@Deprecated
public interface LockCallback {
    void onLockStatus();
    void onOperationFinished();
}
