/*
 * Declares six lifecycle callbacks, including a reset, that implementers must provide.
 */
package app.ui;

public interface ActivityLifecycle extends Marker2 {
    void onDestroy();

    void onPause();

    void onReset();

    void onResume();

    void onStart();

    void onStop();
}
