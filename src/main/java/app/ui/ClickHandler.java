package app.ui;

import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Listener of click events on editor dialog. <br>
 * This implementation detects which type of listener is to be run and then
 * execute it.
 */
public final class ClickHandler implements View.OnClickListener
{
   public final DialogHelper dialog;
   public final int          type;
   public final Object       target;
   public final Object       args;
   public final Object       external;

   public ClickHandler(final Object       target,
                       final DialogHelper dialog,
                       final Object       args,
                       final Object       external)
   {
      // Type 1 expects a StepLabelUpdater target, a List of AttachmentNote as args and a
      // Runnable or null as external. Wrong types throw ClassCastException only on click.
      type = 1;
      this.target = target;
      this.dialog = dialog;
      this.args = args;
      this.external = external;
   }

   /**
    * Type 2 stores the form string in args and the api in external, the reverse of the parameter
    * order.
    */
   public ClickHandler(final MapNavigator  targetTemp,
                       final DialogHelper        dialogTemp,
                       final JsonHelper          apiTemp,
                       final String              forma)
   {
      type = 2;
      target = targetTemp;
      dialog = dialogTemp;
      args = forma;
      external = apiTemp;
   }

   @Override
   public final void onClick(final View view)
   {
      // Any type other than 1 takes the registration branch.
      switch (type)
      {
      case 1:
      {
         final StepLabelUpdater target = (StepLabelUpdater)this.target;
         final DialogHelper dialog = this.dialog;
         @SuppressWarnings("unchecked")
         final List<AttachmentNote> data = (List<AttachmentNote>)args;
         final Runnable listener = (Runnable)external;
         final TextInputEditText noteText = dialog.dialogView.findViewById(R.id.attachNoteFile_noteText);
         // Null or empty text is not saved; the field shows a required error and takes focus.
         if (noteText.getText() != null && !noteText.getText().toString().isEmpty())
         {
            dialog.dismiss();
            final String noteTextString = noteText.getText().toString();
            // The pager position must be a valid index into data.
            data.get(target.context.mode).note = noteTextString;
            // Move to the next note; after the last one the listener is run
            if (target.context.mode++ == data.size() - 1)
            {
               // The listener is optional; with none, the last note ends silently.
               if (listener != null)
               {
                  listener.run();
               }
            }
            else
            {
               // The target runs again with the position already advanced.
               target.run();
            }
         }
         else
         {
            final TextInputLayout noteTextLayout = dialog.dialogView.findViewById(R.id.attachNoteFile_noteTextLayout);
            noteTextLayout.setError(target.context.context.getString(R.string.fieldRequired));
            noteText.requestFocus();
         }
         break;
      }
      default:
      {
         final MapNavigator target = (MapNavigator)this.target;
         final DialogHelper dialog = this.dialog;
         final JsonHelper api = (JsonHelper)external;
         final String forma = (String)args;
         // The dialog is closed before the registration number is asked for again.
         dialog.dismiss();
         target.showLogger(api, forma);
         break;
      }
      }
   }
}
