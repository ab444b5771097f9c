package pl.renrovel.jatrax_kt_mobile.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import app.ui.ApiCallbacks;
import common.ApiClient;
import common.DialogBuilder2;
import common.FileQueue;
import common.JsonHelper;
import app.ui.LogFiles;
import common.SessionState;

import pl.renrovel.atrax_kt_mobile.R;

public class Login_Screen_Activity extends BaseClass implements ApiCallbacks.LoginListener, ApiCallbacks.RodoListener {

    public static boolean autoTimeWarningShown;
    public static String[] permissionNames;
    public int currentStep;
    public boolean loginInProgress;
    public int loginAttempts;
    public ApiClient apiClient;
    public JsonHelper configStore;

    /**
     * Sends the RODO acceptance packet in the background and, on success, records acceptance and
     * resumes the driver login.
     */
    public final class AcceptRodoTask extends AsyncTask {
        public SessionState packet;

        @Override
        public final Object doInBackground(Object[] params) {
            packet = ((SessionState[]) params)[0];
            ApiClient.ApiResult callResult;

            FileQueue.Callback callback = new FileQueue.Callback(7);
            callback.timestamp = configStore.toServerTime(System.currentTimeMillis());
            // The packet carries whole seconds of server time, the same instant as
            // callback.timestamp; e.g. 5000 ms becomes 5. The int cast assumes the seconds value
            // fits in an int.
            String packetJson = Login_Screen_Activity.createRODOAcceptancePacket(Login_Screen_Activity.this, (int) (callback.timestamp / 1000L));

            // An empty packet string means the packet could not be built. The task then returns
            // code -4 without contacting the server.
            if (packetJson.isEmpty()) {
                callResult = new ApiClient.ApiResult();
                callResult.code = -4;
                callResult.message = getString(R.string.internalError_colon).concat(" JSON createRODOAcceptancePacket");
                return callResult;
            } else {
                // This packet goes straight to submitPacket, not through the queue.
                callback.uploadNow = false;
                callback.payload = packetJson;
                callback.userLogin = packet.getStandbyDriver().login;

                ApiClient client = apiClient;
                Context context = Login_Screen_Activity.this;
                SessionState session = packet;
                callResult = client.executeWithDialog(Login_Screen_Activity.this, () -> client.submitPacket(context, callback, session));
                return callResult;
            }
        }

        @Override
        public final void onPostExecute(Object result) {
            ApiClient.ApiResult callResult = (ApiClient.ApiResult) result;
            // Success needs both an empty message and code 200. Any non-empty message counts as a
            // failure, even with code 200.
            if (!callResult.message.isEmpty() || callResult.code != 200) {
                dismissProgressDialog();
                (new DialogBuilder2()).showActivityDialog(
                        Login_Screen_Activity.this,
                        callResult.message,
                        3,
                        true,
                        false,
                        null,
                        getString(R.string.btnCLOSE_upperCase),
                        null,
                        null,
                        null
                );
            } else {
                // The flag is set in memory and saved to preferences before login continues, so
                // later logins see the acceptance.
                packet.getStandbyDriver().rodoAccepted = true;
                configStore.saveBoolPref(Login_Screen_Activity.this, packet.getStandbyDriver().initDefaults(packet.getStandbyDriver().login), "rodoAccepted", true);
                handleDriverLogin(Login_Screen_Activity.this, packet);
            }
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            showProgressMessage(Login_Screen_Activity.this, getString(R.string.http_loginPleaseWait));
        }
    }

    public final class DismissClickListener implements View.OnClickListener {
        public final DialogBuilder2 dialog;

        public DismissClickListener(DialogBuilder2 dialog) {
            this.dialog = dialog;
        }

        @Override
        public final void onClick(View view) {
            dialog.dismiss();
            // The rejection is logged and only a closing dialog follows; login does not proceed.
            LogFiles.logMessage("(rodoRejected_onClickListener:RODO not accepted)", null);
            dialog.showActivityDialog(
                    Login_Screen_Activity.this,
                    getString(R.string.rodoAcceptanceRejected),
                    3,
                    false,
                    false,
                    null,
                    getString(R.string.btnCLOSE_upperCase),
                    null,
                    null,
                    null
            );
        }
    }

    public final class LoginClickListener implements View.OnClickListener {
        public final DialogBuilder2 dialog;
        public SessionState packet;
        public boolean accepted;

        @Override
        public final void onClick(View view) {
            // Dismissed first in both branches, so the dialog closes even when packet building
            // fails.
            dialog.dismiss();
            // If accepted, the packet is sent through the dialog-wrapped task and login waits for
            // the result. Otherwise it is handed to the file queue and login continues at once.
            if (this.accepted) {
                (new AcceptRodoTask()).execute(new SessionState[]{packet});
            } else {
                long currentTimestamp = configStore.toServerTime(System.currentTimeMillis());
                String clientHash = Login_Screen_Activity.createRODOAcceptancePacket(Login_Screen_Activity.this, (int) (currentTimestamp / 1000L));
                // If packet building fails, the dialog is already dismissed and login simply
                // stops.
                if (clientHash.isEmpty()) {
                    return;
                }

                // Queue the acceptance packet instead of sending it right away
                FileQueue fileQueue = FileQueue.InstanceHolder.instance;
                SessionState packet = this.packet;

                FileQueue.Callback callback = new FileQueue.Callback(7);
                callback.timestamp = currentTimestamp;
                callback.uploadNow = true;
                callback.deleteAttachmentFromDisk = false;
                callback.payload = clientHash;
                callback.userLogin = packet.getStandbyDriver().login;
                fileQueue.addToQueue(callback);
                this.packet.getStandbyDriver().rodoAccepted = true;
                configStore.saveBoolPref(Login_Screen_Activity.this, this.packet.getStandbyDriver().initDefaults(this.packet.getStandbyDriver().login), "rodoAccepted", true);
                handleDriverLogin(Login_Screen_Activity.this, this.packet);
            }
        }

        public LoginClickListener(DialogBuilder2 dialog, SessionState packet, boolean accepted) {
            this.dialog = dialog;
            this.packet = packet;
            this.accepted = accepted;
        }
    }

    public final class LoginPacketTask extends AsyncTask {
        public SessionState credentials;
        public final boolean closeOnError;
    }
}
