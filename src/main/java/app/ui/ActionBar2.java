/*
 * Declares an abstract bar contract: title and subtitle text, display and navigation options, a
 * custom view, show/hide with a visibility query, and a menu with its inflater. The nested
 * Callback lets a listener handle menu creation, preparation, item clicks and teardown, and each
 * call receives the bar instance.
 */
package app.ui;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionBar2 {
    /**
     * A plain mutable flag with no accessor; nothing in this class reads or writes it.
     */
    public boolean overlayMode;
    /**
     * @param subtitle Subtitle to set
     */
    public abstract void setSubtitle(CharSequence subtitle);
    public abstract CharSequence getSubtitle();

    public abstract void setDisplayOptions(int options);

    public abstract void setHomeButtonEnabled(boolean enabled);

    public abstract CharSequence getTitle();

    /**
     * @param title Title to set
     */
    public abstract void setTitle(CharSequence title);

    public abstract void setNavigationMode(int mode);
    public abstract boolean isShowing();
    public abstract void setCustomView(View view);
    public abstract View getCustomView();
    // Callbacks for the menu shown with an ActionBar2
    public static interface Callback {
        public boolean onCreateActionMode(ActionBar2 mode, Menu menu);
        public boolean onPrepareActionMode(ActionBar2 mode, Menu menu);
        public boolean onActionItemClicked(ActionBar2 mode, MenuItem item);
        public void onDestroyActionMode(ActionBar2 mode);
    }

    public abstract void show();
    public abstract void hide();
    public abstract Menu getMenu();
    public abstract MenuInflater getMenuInflater();
    /**
     * An untyped slot for caller data; this class attaches no behavior to it.
     */
    public Object tag;
}
