/*
 * Builds and shows a one-input dialog when run, with the state kept in a DialogHelper that holds
 * the dialog and its inflated view. run creates the dialog, inflates the layout and sets it as
 * content, stopping early if the context check fails or tryInflate returns true. After showing, it
 * fills an optional caption and focuses the input, masking it for passwords. It then posts a
 * delayed task on the main looper and wires the positive and neutral buttons through one shared
 * dismiss listener from the helper.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputEditText;

import pl.renrovel.atrax_kt_mobile.R;

public final class DialogShower2 implements Runnable {

    /**
     * Shared helper whose dialog and dialogView fields are read in run, so createDialog and
     * tryInflate must succeed before any of them are used.
     */
    public final DialogHelper presenter;
    public final Context context;
    public final int layoutId;
    public final String caption;
    public final boolean isPassword;
    public final boolean isCancelable;
    public final boolean isCanceledOnTouchOutside;
    public final String buttonText;
    public final View.OnClickListener positiveListener;
    public final View.OnClickListener neutralListener;
    public final DialogInterface.OnShowListener showListener;

    public DialogShower2(DialogHelper presenter,
                  Context context, int layoutId, String caption,
                  boolean isPassword,
                  String buttonText, View.OnClickListener positiveBtnClickListener,
                  DialogInterface.OnShowListener showListener) {
        this.presenter = presenter;
        this.context = context;
        this.layoutId = layoutId;
        this.caption = caption;
        this.isPassword = isPassword;
        // Cancel behaviour and the neutral listener are fixed here, not taken from the caller, so
        // the neutral button is always wired with a null listener.
        this.isCancelable = true;
        this.isCanceledOnTouchOutside = false;
        this.buttonText = buttonText;
        this.positiveListener = positiveBtnClickListener;
        this.neutralListener = null;
        this.showListener = showListener;
    }

    @Override
    public void run() {
        if (presenter.isContextInvalid(this.context)) { return; }
        presenter.createDialog(this.context, 0, true);
        if (presenter.tryInflate(this.context, this.layoutId)) {return;}
        presenter.dialog.setContentView(presenter.dialogView);
        // The context is checked a second time, just before show, so a context that failed the
        // check after creation stops the dialog from being shown.
        if (presenter.isContextInvalid(this.context)) { return; }
        presenter.dialog.setOnShowListener(this.showListener);
        presenter.dialog.show();
        presenter.dialog.setCancelable(isCancelable);
        presenter.dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
        // The caption view is shown only when a caption is given, so with null it keeps the
        // layout's own visibility.
        if (this.caption != null) {
            TextView label = presenter.dialogView.findViewById(R.id.caption);
            label.setText(this.caption);
            label.setVisibility(View.VISIBLE);
        }
        final TextInputEditText input = presenter.dialogView.findViewById(R.id.input);
        input.requestFocus();
        if (isPassword) {input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);}
        // The Handler uses the main looper, so the task runs on the UI thread 50 ms after show,
        // whichever thread calls run.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable animationTask = new ActivityActionTask(this.context, input, 10);
        handler.postDelayed(animationTask, 50L);

        // Inner-class instance bound to this presenter, shared by both buttons below.
        DialogHelper.DismissClickListener resultCallback = presenter.new DismissClickListener();

        Button posBtn = presenter.dialogView.findViewById(R.id.dialog_positive_btn);
        AppCompatImageButton newBtn = presenter.dialogView.findViewById(R.id.dialog_neutral_btn);

        presenter.setButtonText(this.buttonText, posBtn);
        final View.OnClickListener endListener = this.positiveListener;
        // The positive listener is attached directly here and then also handed to the helper
        // together with the dismiss callback.
        posBtn.setOnClickListener(endListener);
        presenter.setButtonClickListener(this.positiveListener, posBtn, resultCallback);
        presenter.setButtonClickListener(this.neutralListener, newBtn, resultCallback);
    }
}
