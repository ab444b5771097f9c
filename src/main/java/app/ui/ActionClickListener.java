/*
 * One click handler whose behavior is chosen by an integer action code fixed at construction, with
 * the target object cast to the type that code expects. Depending on the code, it can: open the
 * main screen, dismiss a Snackbar, navigate to or copy coordinates from a message view's JSON tag,
 * or record a driver card event. Other codes clear an autocomplete field, leave the acceptance
 * report screen, finish an activity, or, by default, dismiss an AlertDialog. Each code must be
 * paired with a target of the matching type, or the cast throws ClassCastException when clicked.
 */
package app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Knox_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.helpers.ui.ClearableAppCompatAutoCompleteTextView;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; codes 0 to 6 have their own cases, and any other value treats
     * the target as an AlertDialog.
     */
    public final int action;
    /**
     * Object the chosen branch acts on; its runtime type must match the action code.
     */
    public final Object target;

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                Knox_Activity knoxActivity = (Knox_Activity) this.target;
                // The main activity opens only while dontRunMainActivity is false; otherwise the
                // click does nothing.
                if (!knoxActivity.dontRunMainActivity) {
                    knoxActivity.openMainActivity();
                    return;
                }
                return;
            case 1:
                Snackbar snackbar = (Snackbar) this.target;
                snackbar.dismiss();
                return;
            case 2:
                MessagesAdapter.ReadListener readListener = (MessagesAdapter.ReadListener) this.target;
                // A null listener makes this click a no-op.
                if (readListener != null) {
                    int id = v.getId();
                    Object tag = v.getTag();
                    // The listener is expected to be a MessageReadCallback, which reaches the
                    // owning fragment and its message service.
                    MessagesFragment.MessageReadCallback messageReadCallback = (MessagesFragment.MessageReadCallback) readListener;

                    // The navigate button sends the coordinates to the map; any other view id
                    // copies them to the clipboard instead.
                    if (id == R.id.msgGeoNavigate) {
                        // The tag must be a JSON string holding a coordinates object; tags that
                        // are not strings are ignored.
                        if (tag instanceof String) {
                            MapNavigator.GeoPoint geoMessage;
                            try {
                                JSONObject jsonTag = new JSONObject((String) tag);
                                JSONObject jsonCoordinates = jsonTag.getJSONObject("coordinates");
                                // y is passed as the first constructor argument and x as the
                                // second, so coordinates {"x":21.0,"y":52.2} yield arguments 52.2
                                // then 21.0.
                                geoMessage = new MapNavigator.GeoPoint(
                                        messageReadCallback.fragment.messageService.getDoubleOrZero(jsonCoordinates, "y"),
                                        messageReadCallback.fragment.messageService.getDoubleOrZero(jsonCoordinates, "x")
                                );
                            } catch (JSONException e) {
                                // A malformed tag or a missing coordinates object is logged, and
                                // the click ends without navigating.
                                LogFiles.logMessage("(doNavigate:JSONObject parse) ", e);
                                return; // Po prostu wróć, bez nawigacji
                            }

                            // Navigation is skipped when the fragment is detached; the host
                            // activity is expected to be a KioskScreen.
                            if (messageReadCallback.fragment.getActivity() != null)
                                ((KioskScreen) messageReadCallback.fragment.getActivity()).addItem(null, geoMessage);
                        }
                    } else {
                        if (tag instanceof String) {
                            String coordinates;
                            try {
                                JSONObject jsonMessageParams = new JSONObject((String) tag);
                                JSONObject jsonCoordinates = jsonMessageParams.getJSONObject("coordinates");
                                // Clipboard text is the x string, a comma, then the y string, the
                                // reverse of the order given to GeoPoint.
                                coordinates = messageReadCallback.fragment.messageService.getStringOrEmpty(jsonCoordinates, "x") + "," + messageReadCallback.fragment.messageService.getStringOrEmpty(jsonCoordinates, "y");
                            } catch (JSONException e) {
                                LogFiles.logMessage("(copyCoordinates:JSONObject parse) ", e);
                                return; // Po prostu wróć, bez kopiowania
                            }

                            ClipboardManager clipboard = (ClipboardManager) messageReadCallback.fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            // The copy and its confirmation happen only when the clipboard service
                            // is available.
                            if (clipboard != null) {
                                ClipData clipData = ClipData.newPlainText(
                                        messageReadCallback.fragment.getString(R.string.renrovel_kt),
                                        coordinates
                                );
                                clipboard.setPrimaryClip(clipData);

                                // -1 is Snackbar.LENGTH_SHORT, so the confirmation shows briefly.
                                Snackbar.make(
                                        messageReadCallback.fragment.rootView,
                                        messageReadCallback.fragment.getString(R.string.copied_to_clipboard),
                                        -1
                                ).show();
                            }
                        }
                    }
                }
                return;
            case 3:
                DriverCardFragment driverCardFragment = (DriverCardFragment) this.target;
                if (driverCardFragment.getActivity() != null) {
                    // A fresh controller is built on each click from the fragment context and the
                    // Main_Activity dialog helper.
                    DriverCardController controller = new DriverCardController(driverCardFragment.getContext(), ((Main_Activity) driverCardFragment.getActivity()).dialogHelper);
                    driverCardFragment.session = controller.recordEvent();
                    // When recordEvent returns null, the status and list stay unchanged.
                    if (driverCardFragment.session != null) {
                        driverCardFragment.updateStatus();
                        // The new session goes to index 0, and notifyItemInserted must follow the
                        // add so the adapter sees it; scrolling to 0 then shows it at the top.
                        driverCardFragment.adapter.items.add(0, driverCardFragment.session);
                        driverCardFragment.adapter.notifyItemInserted(0);
                        driverCardFragment.recyclerView.scrollToPosition(0);
                    }
                }
                return;
            case 4:
                ClearableAppCompatAutoCompleteTextView clearableAppCompatAutoCompleteTextView = (ClearableAppCompatAutoCompleteTextView) this.target;
                clearableAppCompatAutoCompleteTextView.setText("");
                (new Handler()).postDelayed(new DropDownRunnable(clearableAppCompatAutoCompleteTextView, 0), 100L);
                return;
            case 5:
                AcceptanceProtocol.AttachmentHost attachmentHost = (AcceptanceProtocol.AttachmentHost) this.target;
                // The host is expected to be a ClearFocusCallback; onClearRequested runs before
                // the report fragment is left.
                AcceptanceReportFragment.ClearFocusCallback clearFocusCallback = (AcceptanceReportFragment.ClearFocusCallback) attachmentHost;
                clearFocusCallback.onClearRequested();
                AcceptanceReportFragment signatureFragment = clearFocusCallback.outer;
                // The keep-signatures flag is cleared before leaving, even when the fragment is detached
                // and no back navigation happens.
                signatureFragment.keepSignatures = false;
                // Back navigation through Main_Activity happens only while the fragment is
                // attached.
                if (signatureFragment.getActivity() != null) {
                    Main_Activity mainActivity = (Main_Activity) clearFocusCallback.outer.getActivity();
                    mainActivity.onBackPressed();
                    return;
                }
                return;
            case 6:
                ((Activity) this.target).finish();
                return;
            default:
                // Every action code other than 0 to 6 reaches this branch.
                androidx.appcompat.app.AlertDialog appCompatDialogHolder = (androidx.appcompat.app.AlertDialog) this.target;
                appCompatDialogHolder.dismiss();
        }

    }

    /**
     * Arguments come as target then action, the reverse of the field order.
     */
    public ActionClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

}
