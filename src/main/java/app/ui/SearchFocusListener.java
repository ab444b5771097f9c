/*
 * Reacts to focus changes of an auto-complete text field in a MessagesFragment by hiding the
 * keyboard on each change, then resetting the text depending on whether focus was gained or lost.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import pl.renrovel.jatrax_kt_mobile.helpers.ui.ClearableAppCompatAutoCompleteTextView;

public final class SearchFocusListener implements View.OnFocusChangeListener {
    public final MessagesFragment holder;
    public final ClearableAppCompatAutoCompleteTextView textView;
    public final FilterableArrayAdapter adapter;

    public SearchFocusListener(MessagesFragment fragment, ClearableAppCompatAutoCompleteTextView textView,
                               FilterableArrayAdapter adapter) {
        this.holder = fragment;
        this.textView = textView;
        this.adapter = adapter;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        MessagesFragment holder = this.holder;
        ClearableAppCompatAutoCompleteTextView textView = this.textView;
        FilterableArrayAdapter adapter = this.adapter;
        holder.messageService.hideKeyboard(
                holder.getContext(), v);
        if (!hasFocus) {
            // Passing false stops the new text from triggering filtering, and the filter is then
            // run with a null constraint.
            textView.setText(holder.selectedSpeditor.getName(), false);
            adapter.filter.filter(null);
        } else {
            textView.setText("");
            // The DropDownRunnable runs 100 ms after the text is cleared, on the current thread's
            // looper.
            new Handler().postDelayed(new DropDownRunnable(textView, 1), 100);
        }
    }
}
