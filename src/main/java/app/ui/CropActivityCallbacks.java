/*
 * Declares the hooks a crop screen exposes: window title, menu preparation, progress, window
 * callback, save and dismiss actions, plus queries for enabled, ready, writable, save-enabled and
 * crop-valid state.
 */
package app.ui;

import android.view.Menu;
import android.view.Window;

public interface CropActivityCallbacks {
    void setWindowTitle(CharSequence title);
    void prepareMenu(Menu menu, androidx.appcompat.view.menu.MenuPresenter.Callback callback);
    boolean isEnabled();
    boolean isReady();
    boolean isOutputWritable();
    void setProgressValue(int progress);
    void setWindowCallback(Window.Callback callback);
    void onSaveRequested();
    void dismissDialog();
    boolean isSaveEnabled();
    boolean isCropValid();


}
