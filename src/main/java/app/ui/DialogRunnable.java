/*
 * Shows a custom dialog through a DialogHelper when run. Construction captures the context, layout
 * request code, style, message, icon type, cancel flags, button labels and a negative-button
 * listener. run asks the helper to create the dialog and inflate its view, then configures the
 * helper's dialog and dialogView fields and wires the three buttons to one dismiss listener. Order
 * matters: the later steps read dialogHost.dialog and dialogHost.dialogView only after
 * createDialog and tryInflate have run.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import pl.renrovel.atrax_kt_mobile.R;

public final class DialogRunnable implements Runnable {
    public final Context context;
    public final int dialogStyle;
    public final int requestCode;
    public final String message;
    public final int iconType;
    public final boolean cancelable;
    public final boolean canceledOnTouchOutside;
    public final String positiveLabel;
    public final String negativeLabel;
    public final View.OnClickListener positiveListener;
    public final View.OnClickListener negativeListener;
    public final View.OnClickListener neutralListener;
    public final DialogHelper dialogHost;

    /**
     * This constructor always leaves positiveListener and neutralListener null, so only the
     * negative button gets a caller-supplied listener.
     */
    public DialogRunnable(DialogHelper dialogHost,
                          Context context,
                          int requestCode, int dialogStyle,
                          String message, int iconType,
                          boolean cancelable, boolean canceledOnTouchOutside,
                          String positiveLabel, String negativeLabel,
                          View.OnClickListener negativeListener) {
        this.dialogHost = dialogHost;
        this.context = context;
        this.requestCode = requestCode;
        this.dialogStyle = dialogStyle;
        this.message = message;
        this.iconType = iconType;
        this.cancelable = cancelable;
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
        this.neutralListener = null;
        this.positiveListener = null;
        this.negativeListener = negativeListener;
    }

    @Override
    public final void run() {
        // Nothing is created when the helper reports the context invalid.
        if (!dialogHost.isContextInvalid(context)) {
            dialogHost.createDialog(context, dialogStyle, true);

            // Configuration continues only when tryInflate returns false; a true result leaves the
            // created dialog unconfigured and unshown.
            if (!dialogHost.tryInflate(context, requestCode)) {
                dialogHost.dialog.setContentView(dialogHost.dialogView);

                // The context is checked again right before show, so a context that became invalid
                // after the first check never gets a dialog shown.
                if (dialogHost.isContextInvalid(context)) {
                    return;
                }

                dialogHost.dialog.show();
                // The cancel flags are applied after show, on the dialog already on screen.
                dialogHost.dialog.setCancelable(cancelable);
                dialogHost.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

                // With a null message the title text from the layout is kept.
                if (message != null) {
                    TextView msg = (TextView) dialogHost.dialogView.findViewById(R.id.title_message);
                    msg.setText(message);
                }

                // An iconType of 0 leaves the image view untouched. Otherwise applyIconType
                // prepares the image for that type and returns a color. SRC_ATOP paints that color
                // over the drawable's opaque pixels and leaves transparent ones clear.
                if (iconType != 0) {
                    ImageView dialogImage = (ImageView) dialogHost.dialogView.findViewById(R.id.dialog_image);
                    dialogImage.setVisibility(View.VISIBLE);
                    int color = dialogHost.applyIconType(context, iconType, dialogImage);
                    final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    dialogImage.setColorFilter(colorFilter);
                }

                // One inner DismissClickListener instance, bound to this dialogHost, is shared by
                // all three buttons.
                final DialogHelper.DismissClickListener dismissClickListener = dialogHost.new DismissClickListener();

                final Button positiveBtn = (Button) dialogHost.dialogView.findViewById(R.id.dialog_positive_btn);
                final Button negativeBtn = (Button) dialogHost.dialogView.findViewById(R.id.dialog_negative_btn);
                final AppCompatImageButton neutralBtn = (AppCompatImageButton) dialogHost.dialogView.findViewById(R.id.dialog_neutral_btn);

                // Only the positive and negative buttons get labels; the neutral button is an
                // image button and has no text.
                dialogHost.setButtonText(positiveLabel, positiveBtn);
                dialogHost.setButtonText(negativeLabel, negativeBtn);

                dialogHost.setButtonClickListener(positiveListener, positiveBtn, dismissClickListener);
                dialogHost.setButtonClickListener(negativeListener, negativeBtn, dismissClickListener);
                dialogHost.setButtonClickListener(neutralListener, neutralBtn, dismissClickListener);
            }
        }
    }
}
