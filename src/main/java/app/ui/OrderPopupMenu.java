package app.ui;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * Popup menu anchored to a view of an order card (the more button): the menu to inflate items
 * into, the popup that shows it, and the listener that gets the chosen item.
 */
public final class OrderPopupMenu {

    /**
     * Receives the item chosen in the popup.
     */
    public interface PopupMenuItemListener {
        void onPopupMenuItemClick(MenuItem item);
    }

    public final PopupMenu popupHelper;
    public final Menu menu;
    public PopupMenuItemListener menuItemListener;

    public OrderPopupMenu(Context context, View anchor) {
        popupHelper = new PopupMenu(context, anchor);
        menu = popupHelper.getMenu();
        popupHelper.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Without a listener the click is not consumed.
                if (menuItemListener == null)
                    return false;
                menuItemListener.onPopupMenuItemClick(item);
                return true;
            }
        });
    }
}
