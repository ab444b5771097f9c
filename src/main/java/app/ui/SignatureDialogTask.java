package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * A task responsible for creating and displaying a customized dialog for
 * capturing signatures via a signature pad.
 * <p>
 * This runnable inflates the specific signature layout, binds the user-provided interaction
 * listeners to the corresponding UI elements (clearing, cancellation, acceptance), and
 * displays the dialog.
 * </p>
 */
public final class SignatureDialogTask
implements Runnable
{
   /** The dialog helper that creates and owns the dialog. */
   public final DialogHelper host;

   /** The context used for instantiating the dialog components. */
   public final Context context;

   /** The descriptive title displayed at the top of the signature dialog. */
   public final String title;

   /** Indicates whether the signature dialog can be dismissed via the system back button. */
   public final boolean cancelable;

   /** Indicates whether the dialog can be closed by touching outside its bounds. */
   public final boolean canceledOnTouchOutside;

   /** The click listener for the button that clears the signature pad; may be {@code null}. */
   public final View.OnClickListener signaturePad;

   /** The click listener for the negative/cancellation action button. */
   public final View.OnClickListener cancelListener;

   /** The click listener for the positive/acceptance action button. */
   public final View.OnClickListener acceptListener;

   /**
    * Initializes the configuration data for constructing a signature dialog.
    *
    * @param host The dialog helper that will create and display the resulting dialog.
    * @param context The context used for instantiating the dialog components.
    * @param title The descriptive title displayed at the top of the signature dialog.
    * @param signaturePad The click listener for the clear button of the signature pad.
    * @param cancelListener The click listener for the negative/cancellation action button.
    * @param acceptListener The click listener for the positive/acceptance action button.
    */
   public SignatureDialogTask( DialogHelper host, Context context,
                      String title,
                      View.OnClickListener signaturePad,
                      View.OnClickListener cancelListener, View.OnClickListener acceptListener )
   {
      // assign members
      this.host = host;
      this.context = context;
      this.title = title;
      // Cancelability is fixed here: the back button can always dismiss the dialog and outside
      // touches never can, since the constructor offers no way to change either.
      this.cancelable = true;
      this.canceledOnTouchOutside = false;
      this.signaturePad = signaturePad;
      this.cancelListener = cancelListener;
      this.acceptListener = acceptListener;
   }

   /**
    * Creates and displays the signature dialog.
    * <p>
    * It performs the following operations:
    * <ul>
    * <li>Creates the underlying dialog with the custom dialog theme.</li>
    * <li>Inflates the signature pad layout.</li>
    * <li>Configures dialog behavior, including cancelability.</li>
    * <li>Displays the dialog to the user.</li>
    * <li>Sets the title, or hides it when none is given.</li>
    * <li>Binds the clear listener if present, and the cancel and accept listeners to their
    * buttons together with a dismiss listener.</li>
    * </ul>
    * </p>
    */
   @Override public final void run()
   {
      // local variables
      DialogHelper host = this.host;
      // Fields are copied to locals first, and every read below uses these copies.
      Context context = this.context;
      String title = this.title;
      View.OnClickListener signaturePad = this.signaturePad;
      View.OnClickListener cancelListener = this.cancelListener;
      View.OnClickListener acceptListener = this.acceptListener;
      boolean cancelable = this.cancelable;
      boolean canceledOnTouchOutside = this.canceledOnTouchOutside;

      // create the dialog
      if ( host.isContextInvalid(context) )
         return;
      // The validity check runs before creation, so an invalid context leaves no dialog created at
      // all.
      host.createDialog( context, R.style.customDialogTheme, false );

      // resolve the signature pad layout and inflate it
      if ( host.tryInflate(context, R.layout.alertdialog_signature_pad) )
         return;

      // display the dialog
      host.dialog.setContentView(host.dialogView);
      // The context is checked again after inflation and right before show(); when it fails, the
      // dialog already created stays unshown and no listeners are bound.
      if ( host.isContextInvalid(context) )
         return;
      host.dialog.show();
      host.dialog.setCancelable(cancelable);
      host.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

      // useful variables
      DialogHelper.DismissClickListener dismissListener = host.new DismissClickListener();

      // dialog layout
      TextView titleView = host.dialogView.findViewById(R.id.ad_signature_signatureTitle);
      // Only null hides the title; an empty string still leaves the view visible with no text.
      if ( title != null )
      {
         titleView.setText( title );
         titleView.setVisibility( View.VISIBLE );
      }
      else
         titleView.setVisibility( View.GONE );
      // With a null listener nothing is bound to the clear button here.
      if ( signaturePad != null )
         host.dialogView.findViewById(R.id.ad_signature_clearButton)
             .setOnClickListener( signaturePad );
      View cancelButton = host.dialogView.findViewById(R.id.stageCancel),
           acceptButton = host.dialogView.findViewById(R.id.stageAccept);
      // One dismiss listener instance is shared by both buttons; setButtonClickListener decides
      // how it combines with each user listener.
      host.setButtonClickListener(cancelListener, cancelButton, dismissListener);
      host.setButtonClickListener(acceptListener, acceptButton, dismissListener);
   }
}
