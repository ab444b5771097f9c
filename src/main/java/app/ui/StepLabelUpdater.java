/*
 * Builds the confirmation dialog for one entry of a step list, using the AcceptanceProtocol's mode
 * field as the index of the current step. When the list is non-empty, it opens a single-button
 * dialog through DialogHelper and passes the same list and completion callback to the button's
 * ClickHandler. It then writes the step title, a note hint, a numbered step label and the
 * accept-button text into that dialog's view. Finally it posts an ActivityActionTask for that view
 * to the main looper.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;

public final class StepLabelUpdater implements Runnable {
    public final AcceptanceProtocol context;
    public final List steps;
    public final Runnable onComplete;
    public StepLabelUpdater(AcceptanceProtocol context, List steps, Runnable onComplete) {
        this.context = context;
        this.steps = steps;
        this.onComplete = onComplete;
    }
    @Override public void run() {
        // With an empty list, no dialog opens and this run never calls onComplete.
        if (steps.size() > 0) {
            DialogHelper dialogHelper = new DialogHelper();
            int messageResId = R.string.requiredFieldsUnchecked;
            Context dialogContext = context.context;
            String dialogMessage = dialogContext.getString(messageResId);
            dialogHelper.showSingleButtonDialog(dialogContext, dialogMessage, new ClickHandler(this, dialogHelper, steps, onComplete));
//noinspection ConstantConditions
            AttachmentNote step = (AttachmentNote) steps.get(context.mode);
            final View dialogView = dialogHelper.dialogView;
            // Show step title at "title3"
            final AppCompatTextView _title3 = dialogView.findViewById(R.id.attachNoteFile_title3);
            _title3.setText(step.getTitle());
            _title3.setVisibility(View.VISIBLE);
            // Hint
            final TextInputLayout noteTextLayout = dialogView.findViewById(R.id.attachNoteFile_noteTextLayout);
            int hintResId;
            hintResId = R.string.addNoteWithExplanation;
            noteTextLayout.setHint(context.context.getString(hintResId));
            // Button
            final AppCompatButton stageAccept = dialogView.findViewById(R.id.stageAccept);
            // Step number title
            final AppCompatTextView _title = dialogView.findViewById(R.id.attachNoteFile_title);
            // If Last:
            if (context.mode == steps.size() - 1) {
                // On the last step, the label stays hidden unless there are several steps. For
                // example, with 3 steps and mode 2 it is filled with "3" and "3", while with a
                // single step it stays gone.
                _title.setVisibility(View.GONE);
                stageAccept.setText(R.string.iConfirm);
                // Show the step number only when there are several steps
                if (steps.size() > 1) {
                    int stepLabelResId = R.string.stepNFromN;
                    _title.setText(context.context.getString(stepLabelResId, String.valueOf(context.mode + 1), String.valueOf(steps.size())));
                    _title.setVisibility(View.VISIBLE);
                }
            }
            // else (not last step):
            else {
                // On an intermediate step, for example mode 0 of 3, the label is filled with "1"
                // and "3". The button gets its text size from a dimension resource and loses all
                // compound drawables.
                int stepLabelResId = R.string.stepNFromN;
                _title.setText(context.context.getString(stepLabelResId, String.valueOf(context.mode + 1), String.valueOf(steps.size())));
                _title.setVisibility(View.VISIBLE);
                stageAccept.setText(R.string.next_upperCase);
                // getDimension returns pixels, so the unit must be COMPLEX_UNIT_PX to avoid
                // scaling the size again.
                stageAccept.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.context.getResources().getDimension(R.dimen.ordersV2_actionButtonTextSize2));
                stageAccept.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // The picture section is hidden on every step, whether it is last or not.
            dialogView.findViewById(R.id.groups_addPictureRoot).setVisibility(View.GONE);
            new Handler(Looper.getMainLooper()).post(new ActivityActionTask(this, dialogView, 9));
        }
    }
}
