/*
 * Builds and shows a dialog from the alertdialog_google_maps layout through a DialogHelper, and
 * wires its link text and three buttons to stored click listeners. The constructor makes the
 * dialog cancelable but not canceled by outside touches, and leaves contentView and linkListener
 * null. run() stops if the context is invalid, both before the dialog is created and again before
 * it is shown.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import pl.renrovel.atrax_kt_mobile.R;

public final class MapDialogTask implements Runnable {
	public final DialogHelper owner;
	public final Context context;
	public final boolean cancelable;
	public final boolean canceledOnTouchOutside;
	public final String title;
	public final String message;
	public final View.OnClickListener contentView;
	public final View.OnClickListener positiveListener;
	public final View.OnClickListener linkListener;
	public final View.OnClickListener negativeListener;

	public MapDialogTask(DialogHelper owner, Context context,
				  String title, String message,
				  View.OnClickListener positiveListener,
				  View.OnClickListener negativeListener) {
		this.owner = owner;
		this.cancelable = true;
		this.canceledOnTouchOutside = false;
		this.context = context;
		this.title = title;
		this.message = message;
		this.contentView = null;
		this.positiveListener = positiveListener;
		this.linkListener = null;
		this.negativeListener = negativeListener;
	}

	@Override
	public final void run() {
		if (!owner.isContextInvalid(context)) {
			owner.createDialog(context, R.style.customDialogTheme, true);
			// Goes on only when tryInflate returns false; otherwise the created dialog gets no
			// content view and is not shown.
			if (!owner.tryInflate(context, R.layout.alertdialog_google_maps)) {
				owner.dialog.setContentView(owner.dialogView);
				// Rechecked before show(), so a context that is invalid by this point skips
				// showing.
				if (!owner.isContextInvalid(context)) {
					owner.dialog.show();
					owner.dialog.setCancelable(cancelable);
					owner.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
					DialogHelper.DismissClickListener handler = owner.new DismissClickListener();
					AppCompatTextView linkView = (AppCompatTextView) owner.dialogView.findViewById(R.id.messageLink);
					// underline the link text
					linkView.setPaintFlags(linkView.getPaintFlags() | 8);
					linkView.setOnClickListener(negativeListener);
					AppCompatImageButton neutralButton = (AppCompatImageButton) owner.dialogView.findViewById(R.id.dialog_neutral_btn);
					Button positiveButton = (Button) owner.dialogView.findViewById(R.id.dialog_positive_btn);
					Button negativeButton = (Button) owner.dialogView.findViewById(R.id.dialog_negative_btn);
					// The title and message strings become the labels of the positive and negative
					// buttons.
					owner.setButtonText(title, positiveButton);
					owner.setButtonText(message, negativeButton);
					positiveButton.setOnClickListener(contentView);
					negativeButton.setOnClickListener(positiveListener);
					// Each button gets its stored listener plus the shared dismiss handler; the
					// neutral button gets linkListener, which this constructor sets to null.
					owner.setButtonClickListener(contentView, positiveButton, handler);
					owner.setButtonClickListener(positiveListener, negativeButton, handler);
					owner.setButtonClickListener(linkListener, neutralButton, handler);
				}
			}
		}
	}
}
