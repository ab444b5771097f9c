/*
 * Builds and shows a custom dialog for a DialogHelper owner when run, typically posted as a
 * Runnable. The constructor only captures settings; run checks the context, has the owner create
 * the dialog and inflate the layout, sets content and show listener, widens the window if
 * owner.fullWidth, shows it, then picks the positive button and wires texts and listeners. The
 * owner's dialog and dialogView fields are shared state written by createDialog and tryInflate, so
 * those calls must come before anything reads them.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import pl.renrovel.atrax_kt_mobile.R;

/*
 * Runnable to show the dialog.
 */
public final class DialogShower implements Runnable {
    /**
     * Supplies the dialog, the inflated view and the helper methods that run works through.
     */
    public final DialogHelper owner;

    public final Context context;
    public final int dialogId;
    public final int theme;
    public final boolean cancelable;
    public final boolean canceledOnTouchOutside;
    public final boolean singleButton;
    public final boolean shown;
    public final String negativeText;
    public final String positiveText;
    public final View.OnClickListener positiveListener;
    public final View.OnClickListener negativeListener;
    public final DialogInterface.OnShowListener showListener;

    /**
     * Stores arguments as given, except canceledOnTouchOutside and shown, which are fixed to false
     * rather than taken from a parameter.
     */
    public DialogShower(DialogHelper owner, Context context, int dialogId,
                 int theme, boolean cancelable,
                 boolean singleButton,
                 String negativeText, String positiveText,
                 View.OnClickListener positiveListener,
                 View.OnClickListener negativeListener,
                 DialogInterface.OnShowListener showListener) {

        this.owner = owner;
        this.context = context;
        this.dialogId = dialogId;
        this.theme = theme;
        this.cancelable = cancelable;
        this.canceledOnTouchOutside = false;
        this.singleButton = singleButton;
        this.shown = false;
        this.negativeText = negativeText;
        this.positiveText = positiveText;
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;
        this.showListener = showListener;
    }

    @Override
    public final void run() {

        final DialogHelper owner = this.owner;
        final Context context = this.context;
        final int dialogId = this.dialogId;
        final int theme = this.theme;
        final boolean cancelable = this.cancelable;
        final boolean canceledOnTouchOutside = this.canceledOnTouchOutside;
        final boolean singleButton = this.singleButton;
        final boolean shown = this.shown;
        final String negativeText = this.negativeText;
        final String positiveText = this.positiveText;
        final View.OnClickListener positiveListener = this.positiveListener;
        final View.OnClickListener negativeListener = this.negativeListener;
        final DialogInterface.OnShowListener showListener = this.showListener;


        if (owner.isContextInvalid(context))
            return;


        // A theme of -1 selects Theme_Black_NoTitleBar_Fullscreen; any other value, such as a
        // style resource id, is passed through unchanged.
        owner.createDialog(context, theme == -1 ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : theme, shown);


        // Stops when createDialog left no dialog or tryInflate returns true; the steps below read
        // dialogView and need both in place.
        if (owner.dialog == null || owner.tryInflate(context, dialogId))
            return;


        owner.dialog.setContentView(owner.dialogView);
        owner.dialog.setOnShowListener(showListener);


        // Copies the window's current attributes so only the width differs, and applies them after
        // show.
        WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
        dialogParams.copyFrom(owner.dialog.getWindow().getAttributes());
        if (owner.fullWidth)
            dialogParams.width = ViewGroup.LayoutParams.MATCH_PARENT;


        // The context is checked again just before showing; if it is invalid, no buttons or
        // listeners are wired.
        if (!owner.isContextInvalid(context)) {
            owner.dialog.show();
            owner.dialog.setCancelable(cancelable);
            owner.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

            owner.dialog.getWindow().setAttributes(dialogParams);
        } else {

            return;
        }


        // Inner-class instance bound to this owner.
        final DialogHelper.DismissClickListener dismissListener = owner.new DismissClickListener();


        if (canceledOnTouchOutside)
            owner.dialogView.findViewById(R.id.custom_dialog_background)
                    .setOnClickListener(dismissListener);


        Button positiveBtn_NoFrame = owner.dialogView.findViewById(R.id.dialog_positive_btn_noFrame);
        Button positiveBtn = owner.dialogView.findViewById(R.id.dialog_positive_btn);
        Button negativeBtn = owner.dialogView.findViewById(R.id.dialog_negative_btn);


        // Single-button mode uses the frameless positive button when the layout has one, hiding
        // the framed one; otherwise the framed button serves. Two-button mode hides the frameless
        // button if present. Afterwards positiveBtn_NoFrame holds whichever positive button is in
        // use.
        if (singleButton) {

            if (positiveBtn_NoFrame != null) {
                positiveBtn.setVisibility(View.GONE);
                positiveBtn_NoFrame.setVisibility(View.VISIBLE);
            } else
                positiveBtn_NoFrame = positiveBtn;
        } else {


            if (positiveBtn_NoFrame != null)
                positiveBtn_NoFrame.setVisibility(View.GONE);
            positiveBtn_NoFrame = positiveBtn;
        }


        owner.setButtonText(positiveText, positiveBtn_NoFrame);
        owner.setButtonText(negativeText, negativeBtn);


        // Listeners are set directly first; setButtonClickListener then receives the same listener
        // plus dismissListener, and because a View keeps one click listener, any listener it sets
        // replaces these.
        positiveBtn_NoFrame.setOnClickListener(positiveListener);
        negativeBtn.setOnClickListener(negativeListener);


        owner.setButtonClickListener(positiveListener, positiveBtn_NoFrame, dismissListener);
        owner.setButtonClickListener(negativeListener, negativeBtn, dismissListener);
    }
}
