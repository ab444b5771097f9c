package app.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Hides the soft keyboard whenever focus changes.
 * In mode 0, when a dropdown loses focus and its text matches no adapter item,
 * the text is cleared and the matching selection on the form is reset.
 */
public final class DropdownFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final Object target;

    public DropdownFocusListener(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        // Mode 0 requires target to be an AcceptanceReportFragment and every other mode an OrdersHelper; a target
        // of the wrong type fails the cast here.
        switch (this.mode) {
            case 0:
                AcceptanceReportFragment reportForm = (AcceptanceReportFragment) this.target;
                ((InputMethodManager) reportForm.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
                // The keyboard is hidden on both focus gain and focus loss, but the text is
                // checked only on focus loss.
                if (z) {
                    return;
                }
                AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view;
                ArrayAdapter arrayAdapter = (ArrayAdapter) autoCompleteTextView.getAdapter();
                // The text survives only if it exactly equals the toString of a non-null adapter
                // item. An empty adapter therefore always clears it.
                for (int i = 0; i < arrayAdapter.getCount(); i++) {
                    DirEntry directoryEntry = (DirEntry) arrayAdapter.getItem(i);
                    if (directoryEntry != null && directoryEntry.toString().equals(autoCompleteTextView.getText().toString())) {
                        return;
                    }
                }
                autoCompleteTextView.setText("");
                // A dropdown with any other id is cleared, but no form selection is reset.
                int id = view.getId();
                if (id == R.id.ar_recipientDropdown) {
                    reportForm.selectedRecipient = null;
                } else if (id == R.id.ar_returningDropdown) {
                    reportForm.selectedReturningDriver = null;
                } else if (id == R.id.ar_vehicleRegisterNoDropdown) {
                    reportForm.selectedVehicle = null;
                }
                return;
            default:
                ((InputMethodManager) ((OrdersHelper) this.target).context.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
                return;
        }
    }
}
