/*
 * Fills in a dialog's views at the moment it is shown, with one of two layouts picked by kind. For
 * a non-zero kind it writes a status view: a title with the registration number, the geolocator
 * number in large text, and an e-toll and a SENT value, each coloured green or red. For kind 0 it
 * prepares an uppercase registration-number input. The input is prefilled with the given number,
 * or, when none is given, with a number remembered in the "common_cfg" preferences if that
 * number's timestamp is recent enough.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Objects;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Serves two dialogs, chosen by kind. The state object must match the kind: an EtollRegistration for any
 * non-zero kind, a JsonHelper for kind 0. Otherwise the casts throw ClassCastException.
 */
public final class EtollDialogShowListener implements DialogInterface.OnShowListener {
    /**
     * Zero selects the registration input branch of onShow; every other value selects the status
     * branch.
     */
    public final int kind;
    public final MapNavigator owner;
    public final DialogHelper dialogHost;
    public final String registrationNo;
    /**
     * Cast in onShow to the type the kind calls for.
     */
    public final Object state;

    public EtollDialogShowListener(MapNavigator owner, DialogHelper dialogHost,
                                   String registrationNo, Object state, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialogHost = dialogHost;
        this.registrationNo = registrationNo;
        this.state = state;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        long longPref;
        int i = this.kind;
        Object stateObject;
        MapNavigator registration;
        String regNo;
        DialogHelper dialogBuilder2;
        // kind 0 shows the registration number prompt, any other kind the toll status details
        if (i != 0) {
            registration = this.owner;
            dialogBuilder2 = this.dialogHost;
            regNo = this.registrationNo;
            stateObject = (EtollRegistration) this.state;
            // Fails with NullPointerException before any view is changed if no owner was supplied.
            Objects.requireNonNull(registration);
            View dialogViewLocal = dialogBuilder2.dialogView;

            TextView dialog_boldTitle = (AppCompatTextView) dialogViewLocal.findViewById(R.id.dialog_boldTitle);
            dialog_boldTitle.setText(registration.activity.getString(R.string.businessIDFor) + " " + regNo);
            dialog_boldTitle.setVisibility(View.VISIBLE);

            TextView dialog_message = (AppCompatTextView) dialogViewLocal.findViewById(R.id.dialog_message);
            dialog_message.setText(((EtollRegistration) stateObject).getEtollSentGeoLocatorNumber());

            // Enlarges the message to 26 dip so the number stands out from the labels.
            dialog_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f);

            TextView dialog_etoll_label = (AppCompatTextView) dialogViewLocal.findViewById(R.id.dialog_etoll_label);
            dialog_etoll_label.setText(registration.activity.getString(R.string.eToll) + ": ");

            TextView dialog_sent_label = (AppCompatTextView) dialogViewLocal.findViewById(R.id.dialog_sent_label);
            dialog_sent_label.setText(registration.activity.getString(R.string.SENT) + ": ");

            TextView dialog_etoll_value = (AppCompatTextView) dialogViewLocal.findViewById(R.id.dialog_etoll_value);
            // Boolean.TRUE.equals counts a null flag as false, so an unknown state shows as
            // inactive in red.
            boolean etollActive = Boolean.TRUE.equals(((EtollRegistration) stateObject).getSend2EToll());
            if (etollActive) {
                dialog_etoll_value.setText(registration.activity.getString(R.string.active).toLowerCase());
                dialog_etoll_value.setTextColor(registration.activity.getResources().getColor(R.color.green));
            } else {
                dialog_etoll_value.setText(registration.activity.getString(R.string.inactive).toLowerCase());
                dialog_etoll_value.setTextColor(registration.activity.getResources().getColor(R.color.red2));
            }

            TextView dialog_sent_value = (AppCompatTextView) dialogViewLocal.findViewById(R.id.dialog_sent_value);
            // The SENT flag follows the same rule: only TRUE shows active in green.
            boolean sentActive = Boolean.TRUE.equals(((EtollRegistration) stateObject).getSend2SENT());
            if (sentActive) {
                dialog_sent_value.setText(registration.activity.getString(R.string.active).toLowerCase());
                dialog_sent_value.setTextColor(registration.activity.getResources().getColor(R.color.green));
            } else {
                dialog_sent_value.setText(registration.activity.getString(R.string.inactive).toLowerCase());
                dialog_sent_value.setTextColor(registration.activity.getResources().getColor(R.color.red2));
            }
            return;
        }

        registration = this.owner;
        dialogBuilder2 = this.dialogHost;
        regNo = this.registrationNo;
        stateObject = (JsonHelper) this.state;
        // As in the status branch, a null owner fails here before the input is touched.
        Objects.requireNonNull(registration);
        View dialogViewLocal = dialogBuilder2.dialogView;

        TextInputEditText input = dialogViewLocal.findViewById(R.id.input);
        input.setHint(registration.activity.getString(R.string.vehicleRegistrationNo));
        // AllCaps uppercases characters as they are entered; setFilters replaces any filters
        // already on the field.
        InputFilter.AllCaps INPUT_FILTER_ALL_CAPS = new InputFilter.AllCaps();
        input.setFilters(new InputFilter[]{INPUT_FILTER_ALL_CAPS});

        TextView messageView = dialogViewLocal.findViewById(R.id.message);
        messageView.setText(registration.activity.getString(R.string.enterRegistrationNo));
        messageView.setVisibility(View.VISIBLE);

        // The stored value is consulted only when no number was passed; a non-null value, even an
        // empty one, is shown as is.
        if (regNo == null) {
            longPref = ((JsonHelper) stateObject).toServerTime(System.currentTimeMillis());
            // The stored timestamp defaults to 0, so with none saved the elapsed time is large and
            // the stored number is discarded. Example: saved at T and shown at T + 3,600,001 ms
            // gives 3,600,001, which is over the limit and clears it; exactly 3,600,000 keeps it.
            final long elapsed = longPref - ((JsonHelper) stateObject).getLongPref(registration.activity,
                    "common_cfg", "regNoForSENTETollTS", 0L);
            // a remembered registration number is only offered for one hour
            if (elapsed > 3600000L) {
                ((JsonHelper) stateObject).removePref(registration.activity, "common_cfg",
                        "regNoForSENTEToll");
                // Removing the preference means the expired number is not offered again later.
                regNo = "";
            } else {
                regNo = ((JsonHelper) stateObject).getStringPref(registration.activity, "common_cfg",
                        "regNoForSENTEToll", "");
            }
        }
        // Runs for both the passed-in and the looked-up number, so the field always ends up
        // holding regNo.
        input.setText(regNo);
    }
}
