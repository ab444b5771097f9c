package app.ui;

import android.view.View;
import android.view.Window;

import androidx.appcompat.view.menu.ActionMenuItem;

import java.lang.reflect.Field;

/**
 * A {@link android.view.View.OnClickListener} that, once the menu is prepared, reports a
 * menu item selection to the window callback of a
 * {@link androidx.appcompat.widget.ToolbarWidgetWrapper}.
 */
public final class MenuClickListener2 implements View.OnClickListener {
    public final androidx.appcompat.widget.ToolbarWidgetWrapper toolbar;

    public final ActionMenuItem menuCallback;

    public MenuClickListener2(androidx.appcompat.widget.ToolbarWidgetWrapper toolbar) {
        this.toolbar = toolbar;
        // The callback is built once, with the title the toolbar has at construction.
        this.menuCallback = new ActionMenuItem(toolbar.getContext(), 0, android.R.id.home, 0, 0, toolbar.getTitle());
    }

    @Override
    public void onClick(View view) {
        // The wrapper keeps its window callback and its menu-prepared flag in package-private
        // fields, so they are read through reflection.
        Window.Callback windowCallback = (Window.Callback) wrapperField("mWindowCallback");
        // Clicks are ignored until a window callback is set and the menu is prepared.
        if (windowCallback != null && Boolean.TRUE.equals(wrapperField("mMenuPrepared"))) {
            windowCallback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuCallback);
        }
    }

    /** The value of the wrapper's field of that name, or null when it cannot be read. */
    private Object wrapperField(String name) {
        try {
            Field field = androidx.appcompat.widget.ToolbarWidgetWrapper.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(toolbar);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
