/*
 * Dispatches a button tap to one of eleven actions chosen by the integer given at construction,
 * with the owner and view objects cast to the types that branch expects. Several branches close a
 * dialog and then act on its enclosing screen: going back, clearing kiosk state, resuming the
 * screen, running a callback or deleting changed files. Two branches save a drawn signature
 * through AcceptanceReportFragment.saveSignature, stamp a server-adjusted time on the report and
 * swap the placeholder text for the signature image. One branch fills the about screen's license
 * text and schedules a follow-up task, and another decides whether an autocomplete field reopens
 * its dropdown.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Objects;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.helpers.ui.ClearableAppCompatAutoCompleteTextView;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

// Click listener shared by several screens; step selects the action and how owner and view are read.
public final class SignatureClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; values 0 to 9 have their own cases, and every other value,
     * negative ones included, falls to the exit-widget branch.
     */
    public final int step;
    /**
     * Held as Object and cast only inside onClick, so a pairing that does not match step fails
     * with ClassCastException at the first tap, not at construction; for step 8 this holds the
     * dialog rather than an owner.
     */
    public final Object owner;
    /**
     * Second object for the chosen branch, usually the dialog to dismiss; for step 8 it is the
     * callback, which may be null.
     */
    public final Object view;

    public SignatureClickListener(Object owner, Object view, int step) {
        this.step = step;
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        final int step = this.step;
        // Stays true in every branch except step 6, so the value that steps 1 and 2 store through
        // it is always true.
        boolean n1Flag = true;
        switch(step) {
            case 0: {
                final AboutFragment owner = (AboutFragment)this.owner;
                final Button view_ = (Button)this.view;
                final TextView base = (TextView)owner.rootView.findViewById(R.id.about_licenseText);
                LicenseReader licenseReader = new LicenseReader(owner.getContext());
                final String string = licenseReader.readText("licenses/license.txt", true);
                base.setText(string);
                final Handler handler = new Handler();
                // The task gets the same owner and button with action code 6 and runs 90 ms later,
                // after the license text has already been set on the view.
                handler.postDelayed(new ActivityActionTask(owner, view_, 6), 90L);
                return;
            }
            case 1: {
                final AcceptanceReportFragment.ReturningSignatureClickListener owner = (AcceptanceReportFragment.ReturningSignatureClickListener)this.owner;
                final DialogHelper view_ = (DialogHelper)this.view;
                final DialogHelper helper = view_;
                final AcceptanceReportFragment.ReturningSignatureClickListener listener = owner;
                final Bitmap bitmap = AcceptanceReportFragment.saveSignature(listener.outer, helper, listener.outer.signatureDirectory, listener.outer.recipientSignaturePath);
                // With no saved bitmap the method returns before dismissing, leaving the signature
                // dialog open and the report fields unchanged.
                if (bitmap == null) {
                    return;
                }
                view_.dismiss();
                // The value returned by toServerTime is stored, not the current time, so the label shows
                // that value.
                final long l = listener.outer.fileUtils.toServerTime(System.currentTimeMillis());
                listener.outer.signatureCheckDone = l;
                final TextView a = (TextView)listener.outer.rootView.findViewById(R.id.ar_recipientSignatureDateTime);
                // The pattern joins date and time with a non-breaking space, so the label cannot
                // wrap between the two parts.
                final CharSequence b = DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", listener.outer.signatureCheckDone);
                final CharSequence charSequence = b;
                final String toString = charSequence.toString();
                a.setText(toString);
                final ImageView base = (ImageView)listener.outer.rootView.findViewById(R.id.ar_recipientSignatureIv);
                // 0 is View.VISIBLE and the 8 below is View.GONE, so the image takes the place of
                // the placeholder text, which no longer occupies layout space.
                base.setVisibility(0);
                base.setImageBitmap(bitmap);
                final View c = listener.outer.rootView.findViewById(R.id.ar_recipientSignatureText);
                c.setVisibility(8);
                // Set only after the bitmap, time and views are updated, so it is reached only
                // when a signature was saved.
                listener.outer.pendingSignature = n1Flag;
                return;
            }
            case 2: {
                final AcceptanceReportFragment.RecipientSignatureClickListener recipientSignatureClickListener = (AcceptanceReportFragment.RecipientSignatureClickListener)this.owner;
                final DialogHelper dialogHelper = (DialogHelper)this.view;
                final DialogHelper helper2 = dialogHelper;
                final AcceptanceReportFragment.RecipientSignatureClickListener listener2 = recipientSignatureClickListener;
                // Same sequence as step 1, but it passes acceptanceJsonPath as the target path and
                // writes the returning-signature views, lastUpdateTime and vehicleSelected.
                final Bitmap bitmap2 = AcceptanceReportFragment.saveSignature(listener2.outer, helper2, listener2.outer.signatureDirectory, listener2.outer.acceptanceJsonPath);
                if (bitmap2 == null) {
                    return;
                }
                dialogHelper.dismiss();
                recipientSignatureClickListener.outer.lastUpdateTime = recipientSignatureClickListener.outer.fileUtils.toServerTime(System.currentTimeMillis());
                ((TextView)recipientSignatureClickListener.outer.rootView.findViewById(R.id.ar_returningSignatureDateTime)).setText(DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", recipientSignatureClickListener.outer.lastUpdateTime).toString());
                ImageView imageView = (ImageView)recipientSignatureClickListener.outer.rootView.findViewById(R.id.ar_returningSignatureIv);
                imageView.setVisibility(0);
                imageView.setImageBitmap(bitmap2);
                recipientSignatureClickListener.outer.rootView.findViewById(R.id.ar_returningSignatureText).setVisibility(8);
                recipientSignatureClickListener.outer.vehicleSelected = n1Flag;
                return;
            }
            case 3: {
                final BtLockFragment btLockFragment = (BtLockFragment)this.owner;
                final DialogHelper view_ = (DialogHelper)this.view;
                // requireNonNull turns a null owner into an immediate NullPointerException before
                // the dialog is touched.
                Objects.requireNonNull(btLockFragment);
                view_.dismiss();
                // getActivity returns null once the fragment is detached, in which case only the
                // dialog is closed.
                if (btLockFragment.getActivity() != null) {
                    btLockFragment.getActivity().onBackPressed();
                }
                return;
            }
            case 4: {
                final DddFilesFragment dddFilesFragment = (DddFilesFragment)this.owner;
                final DialogHelper helper3 = (DialogHelper)this.view;
                // As in step 3, the dialog closes first and back navigation runs only while the
                // fragment is still attached to an activity.
                Objects.requireNonNull(dddFilesFragment);
                helper3.dismiss();
                if (dddFilesFragment.getActivity() != null) {
                    dddFilesFragment.getActivity().onBackPressed();
                }
                return;
            }
            case 5: {
                final DddFilesFragment.StopClickListener stopClickListener = (DddFilesFragment.StopClickListener)this.owner;
                final DialogHelper helper4 = (DialogHelper)this.view;
                ((KioskScreen)stopClickListener.outer.getActivity()).clearState();
                helper4.dismiss();
                return;
            }
            case 6: {
                final MessagesFragment messagesFragment = (MessagesFragment)this.owner;
                final ClearableAppCompatAutoCompleteTextView clearableAppCompatAutoCompleteTextView = (ClearableAppCompatAutoCompleteTextView)this.view;
                // The keyboard is hidden on every tap, whether or not the dropdown opens.
                messagesFragment.messageService.hideKeyboardFor(messagesFragment.getActivity());
                long l2 = System.currentTimeMillis();
                final long lastDismiss = clearableAppCompatAutoCompleteTextView.dismissTime;
                // Elapsed time since the last dismissal; for example a dismissTime of 1000 and a
                // tap at 1200 gives 200, inside the window, while a tap at 1400 gives 400, outside
                // it.
                l2 -= lastDismiss;
                // A tap within 300 ms after the dropdown was dismissed does not reopen it.
                if (l2 <= 300L && l2 >= 0L) {
                    n1Flag = false;
                }
                // Outside the window, or when the difference is negative, the dismissed flag is
                // forced false and the dropdown opens; inside it a set flag is consumed by the
                // return below, so the following tap can open the dropdown.
                if (n1Flag) {
                    clearableAppCompatAutoCompleteTextView.dismissed = false;
                }
                if (clearableAppCompatAutoCompleteTextView.dismissed) {
                    clearableAppCompatAutoCompleteTextView.dismissed = false;
                    return;
                }
                clearableAppCompatAutoCompleteTextView.showDropDown();
                return;
            }
            case 7: {
                final SettingsFragment.LogoutClickListener logoutClickListener = (SettingsFragment.LogoutClickListener)this.owner;
                final DialogHelper helper5 = (DialogHelper)this.view;
                Objects.requireNonNull(logoutClickListener);
                helper5.dismiss();
                if (logoutClickListener.outer.getActivity() != null) {
                    ((KioskScreen)logoutClickListener.outer.getActivity()).onResumeScreen();
                }
                return;
            }
            case 8: {
                final DialogHelper dialogHelper2 = (DialogHelper)this.owner;
                final AuthDialog.ClickCallback clickCallback = (AuthDialog.ClickCallback)this.view;
                // The dialog is dismissed whether or not a callback was supplied, and the callback
                // runs only after that.
                dialogHelper2.dismiss();
                if (clickCallback == null) {
                    return;
                }
                clickCallback.onAction();
                return;
            }
            case 9: {
                OrdersHelper ordersHelper = (OrdersHelper)this.owner;
                androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)this.view;
                Objects.requireNonNull(ordersHelper);
                // Files are deleted only after the dialog closes; an exception from
                // deleteChangedFiles propagates out of onClick with the dialog already gone.
                dialog.dismiss();
                ordersHelper.deleteChangedFiles();
                return;
            }
            default: {
                final WidgetNotifier.ExitDialogClickListener exitDialogClickListener = (WidgetNotifier.ExitDialogClickListener)this.owner;
                final DialogHelper view_ = (DialogHelper)this.view;
                // The widget is hidden first, then the service's visibility flag and OverlayWidget
                // state are cleared, and the exit dialog is closed last.
                OverlayWidget.hideWidget(exitDialogClickListener.outer.service);
                final Foreground_Service service = exitDialogClickListener.outer.service;
                service.isWidgetVisible = false;
                OverlayWidget.setVisible(service, false);
                view_.dismiss();
                return;
            }
        }
    }
}
