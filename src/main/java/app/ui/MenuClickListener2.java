package app.ui;

import android.view.View;
import android.view.Window;

/**
 * A {@link android.view.View.OnClickListener} that, once the menu is prepared, reports a
 * menu item selection to the window callback of a
 * {@link androidx.appcompat.widget.ToolbarWidgetWrapper}.
 */
public final class MenuClickListener2 implements View.OnClickListener {
    public final androidx.appcompat.widget.ToolbarWidgetWrapper toolbar;

    public final ActionMenuCallback menuCallback;

    public MenuClickListener2(androidx.appcompat.widget.ToolbarWidgetWrapper toolbar) {
        this.toolbar = toolbar;
        // The callback is built once, with the title the toolbar has at construction.
        this.menuCallback = new ActionMenuCallback(toolbar.mToolbar.getContext(), toolbar.mTitle);
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until a window callback is set and the menu is prepared.
        if (toolbar.mWindowCallback != null && toolbar.mMenuPrepared) {
            toolbar.mWindowCallback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuCallback);
        }
    }
}
