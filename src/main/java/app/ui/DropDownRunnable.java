/*
 * Deferred task that opens the autocomplete list of a recipient field. Posting it lets the clear
 * or focus handling finish before the list appears.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.helpers.ui.ClearableAppCompatAutoCompleteTextView;

/**
 * Opens the drop-down list of the recipient field; posted shortly after the field was cleared.
 * source tells which listener posted it (0 the clear button, 1 focus gain); both open the list.
 */
public final class DropDownRunnable implements Runnable {
    public final ClearableAppCompatAutoCompleteTextView view;
    /**
     * This value only tells the callers apart; run ignores it, so both sources behave the same.
     */
    public final int source;

    public DropDownRunnable(ClearableAppCompatAutoCompleteTextView view, int source) {
        this.view = view;
        this.source = source;
    }

    @Override
    public final void run() {
        view.showDropDown();
    }
}
