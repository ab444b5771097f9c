/*
 * Handles clicks on the buttons of a signature dialog held by a DialogHelper, choosing the
 * behavior from an action code fixed at construction. Codes 0 and 2 clear the signature pad found
 * in the dialog's view, and every other code dismisses the dialog.
 */
package app.ui;

import android.view.View;

import com.github.gcacace.signaturepad.views.SignaturePad;

import pl.renrovel.atrax_kt_mobile.R;

public final class DialogButtonClickListener implements View.OnClickListener {
    public final DialogHelper actionBar;
    public final int action;
    public DialogButtonClickListener(DialogHelper actionBar, int action) {
        this.action = action;
        this.actionBar = actionBar;
    }
    @Override public void onClick(View v) {
        // Codes outside 0 to 3 fall to default and dismiss, the same as 1 and 3.
        switch (action) {
        case 0:{
            // Clears the drawn signature. Case 2 repeats this.
            SignaturePad pad = actionBar.dialogView.findViewById(R.id.ad_signature_signatureLayout);
            pad.clear();
            break;}
        case 1:{
            actionBar.dismiss();
            break;}
        case 2:{
            SignaturePad pad = actionBar.dialogView.findViewById(R.id.ad_signature_signatureLayout);
            pad.clear();
            break;}
        case 3:{
            actionBar.dismiss();
            break;}
        default:{
            actionBar.dismiss();
            break;}
        }
    }
}
