/*
 * Sends an SOS text message to each phone number in the saved SOS list of the most recently logged
 * driver. sendSosMessages takes the first stored login and loads that driver's settings to check
 * the sosWidget permission. It may start a UiTask thread, then deserializes the number list from
 * the driver's usr_data folder. Each send gets sent and delivered PendingIntents built from the
 * two action constants. A missing driver, login, permission or list ends the call with a log
 * entry, and in the permission and list cases also with a close dialog.
 */
package app.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public final class SosSmsSender {
   /**
    * Action strings for the per-number sent and delivered broadcasts; receivers must match these
    * exactly.
    */
   public static final String smsSentAction = "pl.renrovel.atrax_kt_mobile".concat(".SMS_SENT");
   public static final String smsDeliveredAction = "pl.renrovel.atrax_kt_mobile".concat(".SMS_DELIVERED");

   public final void sendSosMessages(Context context) {
      ArrayList<String> drivers = new ArrayList<>();
      // Only index 0 is used, so the first stored login is the one whose SOS list is sent; an
      // empty list falls through to the log at the end.
      JsonHelper.InstanceHolder.instance.loadLoggedDrivers(context, "lastLoggedDrivers", drivers);
      if (drivers.size() > 0) {
         String login = drivers.get(0);
         if (login.isEmpty()) {
            LogFiles.logMessage("(sendSOSMessages) login.isEmpty()", null);
            return;
         }

         // Settings load into driver1, then the login is set explicitly and driver 0 made active,
         // so the path below uses this login.
         ServerConfig session = new ServerConfig(SessionProvider.getDefaultLanguage());
         JsonHelper.InstanceHolder.instance.loadSettings(context, login, session.driver1);
         session.driver1.login = login;
         session.activeDriver = 0;
         if (!session.driver1.permissions.sosWidget) {
            LogFiles.logMessage("(sendSOSMessages) no permissions to send SOS SMS", null);
            (new DialogHelper()).showTwoButtonDialog(context, null, context.getString(R.string.noPermissionsToSendSos), 3, context.getString(R.string.btnCLOSE_upperCase), null, null, null, null);
            return;
         }

         // The UiTask thread runs only when the service is running and its static reference is
         // set; the sends below proceed either way.
         if (JsonHelper.InstanceHolder.instance.isServiceRunning(Foreground_Service.class, context) && AtraxKT.foregroundService != null) {
            (new Thread(new UiTask(context, 11))).start();
         }

         // For login "k1" this is internalDir/usr_data/k1/sosList.lst.
         String sosListPath = LogFiles.internalDir + AtraxKT.pathSeparator + "usr_data" + AtraxKT.pathSeparator + session.driver1.login + AtraxKT.pathSeparator + "sosList.lst";
         // The SOS list file holds a serialized list of phone numbers.
         List<String> smsList = null;
         if (sosListPath != null && !sosListPath.isEmpty() && (new File(sosListPath)).exists()) {
            try (FileInputStream fileStream = new FileInputStream(sosListPath);
                 ObjectInputStream objectStream = new ObjectInputStream(fileStream)) {
               // Read or class errors are logged and leave smsList null, which then shows the
               // empty-list dialog.
               smsList = (List<String>) objectStream.readObject();
            } catch (IOException | ClassNotFoundException e) {
               LogFiles.logMessage("(readFile_arrayList) ", e);
            }
         }

         if (smsList == null || smsList.isEmpty()) {
            LogFiles.logMessage("(sendSOSMessages) smsList == null || smsList.isEmpty()", null);
            (new DialogHelper()).showTwoButtonDialog(context, null, context.getString(R.string.sosListEmpty), 3, context.getString(R.string.btnCLOSE_upperCase), null, null, null, null);
            return;
         }

         String message = context.getString(R.string.sosMessage) + " " + session.driver1.login;
         if (!smsList.isEmpty() && message != null && !message.isEmpty()) {
            // This dialog does not stop the loop; a failing sendTextMessage is caught and logged
            // per number.
            if (!context.getPackageManager().hasSystemFeature("android.hardware.telephony")) {
               (new DialogHelper()).showTwoButtonDialog(context, context.getString(R.string.reportToTheSpeditor), context.getString(R.string.noTelephonyInDevice), 3, context.getString(R.string.btnCLOSE_upperCase), null, null, null, null);
            }

            FeedbackPlayer activityUtils = FeedbackPlayer.getInstance(context);
            // Tracks whether any send has succeeded so feedback is given once per call, not per
            // number.
            boolean dispatched = false;

            // For a list of two numbers, two messages are sent and feedback fires only after the
            // first one that does not throw.
            for (String number : smsList) {
               Intent sentIntent = new Intent(smsSentAction);
               Intent deliveredIntent = new Intent(smsDeliveredAction);
               sentIntent.putExtra("number", number);
               sentIntent.putExtra("message", message);
               deliveredIntent.putExtra("number", number);
               deliveredIntent.putExtra("message", message);
               // Both intents carry the number and message extras so broadcast receivers can tell
               // which send they report on.
               PendingIntent sentPending = PendingIntent.getBroadcast(context, 12345, sentIntent, 1140850688);
               PendingIntent deliveredPending = PendingIntent.getBroadcast(context, 12346, deliveredIntent, 1140850688);
               SmsManager smsManager = SmsManager.getDefault();

               try {
                  smsManager.sendTextMessage(number, null, message, sentPending, deliveredPending);
                  if (!dispatched) {
                     dispatched = true;
                     if (activityUtils != null) {
                        if (activityUtils.enabled) {
                           activityUtils.playFeedback(1, null, 0, 0);
                        } else {
                           // When feedback is not enabled, a DeferredDispatch runs on the main
                           // looper after 100 ms instead.
                           Handler handler = new Handler(Looper.getMainLooper());
                           handler.postDelayed(new DeferredDispatch(activityUtils, handler), 100L);
                        }
                     }
                  }
               } catch (Exception e) {
                  // One number failing does not stop sending to the remaining numbers.
                  LogFiles.logMessage("(sendSMSMessage:sendTextMessage) ", e);
               }
            }
         } else {
            LogFiles.logMessage("(sendSMSMessage) context == null || number == null || number.isEmpty() || message == null || message.isEmpty()", null);
         }
      } else {
         LogFiles.logMessage("(sendSOSMessages) lastLoggedDrivers.size() empty", null);
      }

   }
}
