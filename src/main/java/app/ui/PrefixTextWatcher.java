/*
 * Keeps one SpacedTextSpan, built from dpToPx of 15 on the fragment's context and cast to int,
 * laid over the whole text after each edit; the other two callbacks do nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class PrefixTextWatcher implements TextWatcher {
    public final BtLockFragment.SpacedTextSpan span;

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public PrefixTextWatcher(BtLockFragment btLockFragment) {
        this.span = new BtLockFragment.SpacedTextSpan((int) btLockFragment.stateReceiver.dpToPx(btLockFragment.getContext(), 15.0f));
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Null or empty text gets no span.
        if (editable != null && editable.length() > 0) {
            // Reusing one span instance means setSpan moves its range to cover the new length
            // instead of stacking copies.
            editable.setSpan(this.span, 0, editable.length(), 33);
        }
    }
}
