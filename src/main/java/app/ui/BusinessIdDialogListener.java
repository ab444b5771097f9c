/*
 * Fills a prepared dialog's views when it is shown, choosing one of two messages about a business
 * ID. The listener holds the dialog owner, the activity holder used for string lookup, the ID to
 * show and a type code. onShow reads its views from the holder's dialogView, so that view must be
 * set before the dialog appears.
 */
package app.ui;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import pl.renrovel.atrax_kt_mobile.R;

public final class BusinessIdDialogListener implements DialogInterface.OnShowListener {
    public final int dialogType;
    public final MapNavigator context;
    public final DialogHelper holder;
    public final String businessId;

    @Override
    public final void onShow(DialogInterface dialog) {
        // Type 0 shows the incorrect-registration text and hides the second message. Any other
        // value shows the missing-ID text, enlarges it and fills the second message, leaving that
        // line's visibility as the layout set it.
        switch (dialogType) {
            case 0: {
                View dialogView = this.holder.dialogView;
                AppCompatTextView titleView = (AppCompatTextView) dialogView.findViewById(R.id.dialog_boldTitle);
                // Both branches build the same title: the label, a space, then businessId. A null
                // ID shows as the text "null" because of string concatenation.
                titleView.setText(this.context.activity.getString(R.string.businessIDFor) + " " + this.businessId);
                titleView.setVisibility(View.VISIBLE);
                ((AppCompatTextView) dialogView.findViewById(R.id.dialog_message))
                        .setText(this.context.activity.getString(R.string.registrationNoIncorrect));
                dialogView.findViewById(R.id.dialog_message2).setVisibility(View.GONE);
                break;
            }
            default: {
                View dialogView = this.holder.dialogView;
                AppCompatTextView titleView = (AppCompatTextView) dialogView.findViewById(R.id.dialog_boldTitle);
                titleView.setText(this.context.activity.getString(R.string.businessIDFor) + " " + this.businessId);
                titleView.setVisibility(View.VISIBLE);
                AppCompatTextView messageView = (AppCompatTextView) dialogView.findViewById(R.id.dialog_message);
                messageView.setText(this.context.activity.getString(R.string.idMissing));
                // Sets 20 density-independent pixels; case 0 keeps whatever size the layout
                // defines.
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
                ((AppCompatTextView) dialogView.findViewById(R.id.dialog_message2))
                        .setText(this.context.activity.getString(R.string.contactWithSpeditor));
            }
        }
    }

    /**
     * n becomes dialogType, and 0 selects the incorrect-number message.
     */
    public BusinessIdDialogListener(MapNavigator activityHolder, DialogHelper dialogHelper, String string, int n) {
        this.dialogType = n;
        this.context = activityHolder;
        this.holder = dialogHelper;
        this.businessId = string;
    }
}
