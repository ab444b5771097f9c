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
   public final DialogBuilder2 dialog;
   public final int          type;
   public final Object       target;
   public final Object       args;
   public final Object       external;

   public ClickHandler(final Object       target,
                       final DialogBuilder2 dialog,
                       final Object       args,
                       final Object       external)
   {
      // Type 1 expects a NoteEditorFragment target, a List of AttachmentNote as args and a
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
   public ClickHandler(final RegistrationContext  targetTemp,
                       final DialogBuilder2        dialogTemp,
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
         final NoteEditorFragment target = (NoteEditorFragment)this.target;
         final DialogBuilder2 dialog = this.dialog;
         @SuppressWarnings("unchecked")
         final List<AttachmentNote> data = (List<AttachmentNote>)args;
         final Runnable listener = (Runnable)external;
         final TextInputEditText noteText = dialog.view.findViewById(R.id.attachNoteFile_noteText);
         // Null or empty text is not saved; the field shows a required error and takes focus.
         if (noteText.getText() != null && !noteText.getText().toString().isEmpty())
         {
            dialog.clearErrors();
            final String noteTextString = noteText.getText().toString();
            // The pager position must be a valid index into data.
            data.get(target.pager.position).note = noteTextString;
            // Move to the next note; after the last one the listener is run
            if (target.pager.position++ == data.size() - 1)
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
            final TextInputLayout noteTextLayout = dialog.view.findViewById(R.id.attachNoteFile_noteTextLayout);
            noteTextLayout.setError(target.pager.context.getString(R.string.fieldRequired));
            noteText.requestFocus();
         }
         break;
      }
      default:
      {
         final RegistrationContext target = (RegistrationContext)this.target;
         final DialogBuilder2 dialog = this.dialog;
         final JsonHelper api = (JsonHelper)external;
         final String forma = (String)args;
         // Old errors are cleared before the login attempt.
         dialog.clearErrors();
         target.login(api, forma);
         break;
      }
      }
   }
}
