/*
 * Holds a MessagesFragment, the clearable auto-complete view and a FilterableArrayAdapter in final
 * fields, so one object implementing the view's Callbacks interface can reach all three.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.helpers.ui.ClearableAppCompatAutoCompleteTextView;

public final class ClearButtonListener implements ClearableAppCompatAutoCompleteTextView.Callbacks {
    public final MessagesFragment holder;
    public final ClearableAppCompatAutoCompleteTextView view;

    public final FilterableArrayAdapter callback;

    public ClearButtonListener(MessagesFragment holder, ClearableAppCompatAutoCompleteTextView view, FilterableArrayAdapter callback) {
        this.holder = holder;
        this.view = view;
        this.callback = callback;
    }
}
