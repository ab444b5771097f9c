package pl.renrovel.jatrax_kt_mobile.activities;

import android.os.AsyncTask;

import app.ui.ApiCallbacks;
import app.ApiClient;
import app.DialogBuilder2;
import app.SessionState;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class Login_Screen_Activity extends BaseClass implements ApiCallbacks.LoginListener, ApiCallbacks.RodoListener {

    public static String[] cachedArgs;

    public int currentStep;

    public final class LoginPacketTask extends AsyncTask {

        public SessionState credentials;
        public final boolean closeOnError;

        public LoginPacketTask(boolean closeOnError) {
            this.closeOnError = closeOnError;
        }

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            AtraxKT.appState.online.set(false);
            showProgressMessage(Login_Screen_Activity.this, getString(R.string.http_loginPleaseWait));
        }

        @Override
        public final void onPostExecute(Object result0) {

            // Assumes the background step returns an ApiClient.ApiResult whose errorMessage is
            // non-null; any other result fails here.
            ApiClient.ApiResult result = (ApiClient.ApiResult) result0;

            // A non-empty error message wins over the result code, so the consent check only runs
            // when no error was reported.
            if (!result.errorMessage.isEmpty()) {
                String[] args = cachedArgs;
                dismissProgressDialog();
                new DialogBuilder2().showActivityDialog(Login_Screen_Activity.this, result.errorMessage, 3, true, false, null, getString(R.string.btnCLOSE_upperCase), null, null, null);
            } else {
                // -11 and -12: the server asks for the RODO consent before logging in
                if (result.resultCode != -11 && result.resultCode != -12) {
                    handleDriverLogin(Login_Screen_Activity.this, credentials);
                } else {
                    String[] args = cachedArgs;
                    dismissProgressDialog();
                    DialogBuilder2 dialogBuilder = new DialogBuilder2();
                    // The flag is true only for -11, which lets the listener tell the two consent
                    // codes apart.
                    Login_Screen_Activity.LoginClickListener seh = new LoginClickListener(dialogBuilder, credentials, result.resultCode == -11);
                    Login_Screen_Activity.DismissClickListener u1 = new DismissClickListener(dialogBuilder);
                    // The same listener handles both the cancel button and dismissing the dialog.
                    dialogBuilder.showActivityDialog(Login_Screen_Activity.this, getString(R.string.rodoMessage), 2, false, false, getString(R.string.btnACCEPT_upperCase), getString(R.string.btnCANCEL_upperCase), seh, u1, u1);

                }
            }
        }
    }
}
