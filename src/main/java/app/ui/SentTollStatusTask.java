/*
 * Looks up the toll registration status of one plate number on the server and shows the matching
 * dialog. run() shows a progress message, sends the "sent/<regNo>" request, dismisses the progress
 * message, then sorts the result into one of four cases: registered without a GeoLocator number,
 * registered with one, not registered (404), or any other error. The two registered cases save the
 * plate and a server-time timestamp into "common_cfg" first. All cases except the error paths
 * choose a layout, listener, title and button, then end in one showFullDialog call; parse and
 * server errors show their own dialog and return early.
 */
package app.ui;

import android.content.DialogInterface;

import com.google.gson.Gson;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class SentTollStatusTask implements Runnable {
    /**
     * Used only on the registered path to store preferences, and handed to the positive-button
     * handler in the 404 case.
     */
    public final JsonHelper preferences;
    public final String regNo;
    public final MapNavigator owner;
    
    public SentTollStatusTask(MapNavigator owner, String regNo, JsonHelper preferences) {
        this.owner = owner;
        this.regNo = regNo;
        this.preferences = preferences;
    }
    @Override public void run() {
        ActivationHelper.HttpResult tollStatResult;
        owner.activity.showProgressSafely(owner.activity.getString(R.string.downloadingData));
        // For example, regNo "ABC123" gives the path "sent/ABC123".
        String tollStatusUrl = "sent/".concat(regNo);
        tollStatResult = ActivationHelper.InstanceHolder.instance.sendRequest(
            owner.activity, AtraxKT.serverConfig,tollStatusUrl,"sent{regNo}_GET"
        );
        owner.activity.dismissProgressDialog();
        
        DialogHelper dlgTollStatus = new DialogHelper();
        // Title and positive click handler stay null except in the 404 branch, so the other
        // branches pass null to showFullDialog.
        DialogInterface.OnShowListener tollDialogListener = null;
        ClickHandler tollDialogPositiveClickListener = null;
        int dialog_layout;
        String title = null,btnPositiveName;
        boolean dialogCancelableOnTouchOutside;
        
        // Success needs a 200 status and a non-empty response map. A 200 with a null or empty map
        // fails this test and, not being 404, falls to the generic error branch.
        if((tollStatResult.statusCode==200) && (tollStatResult.respDataMap!=null) 
            && (!tollStatResult.respDataMap.isEmpty())) {
            //parse SENT_ETOLL information
            EtollRegistration tollReg;
            try {
                Gson gson = new Gson();
                // The map value is cast to String, and TollResponseType supplies the Gson target
                // type.
                tollReg = gson.fromJson((String) tollStatResult.respDataMap.get("RECEIVED_DATA"), 
                    (new app.ui.TollResponseType()).getType());
                // A null result is turned into a parse exception so it reaches the same error
                // dialog as malformed JSON.
                if(tollReg==null) throw new com.google.gson.JsonParseException("JSON empty");
            }
            catch(com.google.gson.JsonParseException e) {
                String errMsg = "(getAndShowSENTETollId) Gson parse";
                LogFiles.logMessage(errMsg,e);
                // This return comes before the preferences are written, so a failed parse never
                // records this plate.
                dlgTollStatus.showCustomDialog(owner.activity,
                    owner.activity.getString(R.string.businessIDFor)+" "+regNo,
                    owner.activity.getString(R.string.internalError_colon)+e.toString(), 
                    3,true, false, null, 
                    owner.activity.getString(R.string.btnCLOSE_upperCase), null, null, null);
                return;
            }

            //save data to preferences 
            preferences.saveStringPref(owner.activity, "common_cfg",
                "regNoForSENTEToll",regNo);
            preferences.saveLongPref(owner.activity,"common_cfg",
                "regNoForSENTETollTS", preferences.toServerTime(System.currentTimeMillis()));
            // A null or empty GeoLocator number counts the same as a missing one.
            if(tollReg.getEtollSentGeoLocatorNumber()==null 
                || tollReg.getEtollSentGeoLocatorNumber().isEmpty()) {
                //1. plates are registered for ETOLL billing, but no GeoLocator
                //information is present
                dialog_layout = R.layout.alertdialog_customview2;
                dialogCancelableOnTouchOutside = true;
                btnPositiveName = owner.activity.getString(R.string.btnCLOSE_upperCase);
                // The final argument is 1 on both registered paths and 0 in the 404 branch.
                tollDialogListener = new BusinessIdDialogListener(owner,dlgTollStatus,regNo,1);
            }
            else {
                //2. plates are registered for ETOLL billing with GeoLocator
                //information, show status dialog
                dialog_layout = R.layout.alertdialog_etoll_sent_status;
                tollDialogListener = new EtollDialogShowListener(owner, dlgTollStatus, 
                    regNo, tollReg,1);
                btnPositiveName = owner.activity.getString(R.string.btnCLOSE_upperCase);
                // The status dialog cannot be closed by a touch outside it, unlike the other two
                // layouts.
                dialogCancelableOnTouchOutside = false;
            }
        } else if(tollStatResult.statusCode==404) {
            //3. plates weren't registered for ETOLL billing, show dialog
            dialog_layout = R.layout.alertdialog_customview2;
            tollDialogListener = new BusinessIdDialogListener(owner, dlgTollStatus, regNo, 0);
            title = owner.activity.getString(R.string.correct).toUpperCase();
            btnPositiveName = owner.activity.getString(R.string.btnCLOSE_upperCase);
            dialogCancelableOnTouchOutside = true;
            // This is the only branch that sets a positive-button handler.
            tollDialogPositiveClickListener = new ClickHandler(owner,
                dlgTollStatus, preferences, regNo);
        } else { 
            //4. other server error, show message
            dlgTollStatus.showCustomDialog(owner.activity, owner.activity.getString(R.string.http_badRequest), 
                tollStatResult.message, 3,
                true, false, null,
                owner.activity.getString(R.string.btnCLOSE_upperCase), null, null, null);
            // Logged after the dialog is shown; no exception is attached.
            String errMsg = "(getAndShowSENTETollId) error code: "+tollStatResult.statusCode
                +" , msg: "+tollStatResult.message;
            LogFiles.logMessage(errMsg, null);
            return;
        }

        // Shared by the three non-error cases, using the values chosen in whichever branch ran.
        dlgTollStatus.showFullDialog(owner.activity,
            dialog_layout, R.style.customDialogTheme, 
            dialogCancelableOnTouchOutside,
            false, title, btnPositiveName, null,
            tollDialogPositiveClickListener, tollDialogListener);
    }
    
}
