/*
 * Routes a list item click according to mode: mode 0 picks a recipient for a messages screen, and
 * any other mode dismisses a dialog and passes the clicked message to a listener. The constructor
 * stores the two objects, and onItemClick casts them to the types that mode expects.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;
import pl.renrovel.jatrax_kt_mobile.helpers.ui.ClearableAppCompatAutoCompleteTextView;

public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final int mode;
    public final Object view;
    public final Object target;

    /**
     * The first argument is stored as target and the second as view, so callers must pass them in
     * that order for the casts in onItemClick to succeed.
     */
    public ItemClickHandler(Object v, Object t, int mode) {
        this.mode = mode;
        this.target = v;
        this.view = t;
    }

    @Override
    public final void onItemClick(AdapterView parent, View itemView, int position, long id) {
        switch (mode) {
            case 0:
                MessagesFragment holder = ((MessagesFragment) target);

                ClearableAppCompatAutoCompleteTextView v = ((ClearableAppCompatAutoCompleteTextView) view);
                Recipient item = ((FilterableArrayAdapter) parent.getAdapter()).getItem(position);
                // selectSpeditor runs only when the clicked recipient differs from the current
                // one, so picking the same entry again does nothing.
                if (!holder.selectedSpeditor.equals(item)) {
                    holder.selectSpeditor(v, item);
                }
                break;
            default:
                DialogHelper dh = ((DialogHelper) target);
                Messages_helper.SelectionListener li = ((Messages_helper.SelectionListener) view);
                // The dialog is dismissed even when no listener was given; the item is then read
                // from the adapter's items list by position.
                dh.dismiss();
                if (li != null) {
                    li.onSelected(((MessageListAdapter) parent.getAdapter()).items.get(position));
                }
                break;
        }
    }
}
