package pl.renrovel.jatrax_kt_mobile.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import app.ui.AuthDialog;
import app.ui.AuthOptions;
import app.ui.BackButtonListener;
import app.ui.CloseConfirmListener;
import app.ui.DashboardFragment;
import app.ui.DialogHelper;
import app.ui.ExitHandler;
import app.ui.FeedbackPlayer;
import app.ui.ForceDownloadAndNotifyRunnable;
import app.ui.KioskScreen;
import app.ui.MessagesFragment;
import app.ui.OrdersV2ListFragment;
import app.ui.OverlayWidget;
import app.ui.SignatureFragment;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;

public class Main_Activity extends BaseClass implements KioskScreen {
  // Stałe
  public static final String usbDeviceAttachedAction = "pl.renrovel.atrax_kt_mobile"
          .concat("KT4_ACTION_USB_DEVICE_ATTACHED");

  // Statyczne
  public static volatile boolean serviceIsStarted;
  public static String pendingDeviceId = "";

  public String textValue;
  public boolean busy;
  public volatile int stateValue;
  public ListView listView;
  public AuthOptions dialogHelper;
  public CheckUpdateRunnable backgroundTask;
  public volatile boolean running;
  public volatile boolean pending;
  public final ActionReceiver actionReceiver = new ActionReceiver();

  public final class ActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Intents without an action are ignored.
      if (action == null) return;
      boolean updateBadges = false;
      switch (action) {
        case "ACTION_STOP_SERVICE_EXIT_APP" -> {
          // Wyłączanie Wi-Fi
          if (AtraxKT.appConfig.privateAPN) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
              WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
              if (wifiManager != null) {
                wifiManager.setWifiEnabled(false);
              }
            }
          }
          // Marks the activity busy before teardown starts. finish() comes before exitProcess() so
          // the activity is closed before the process ends.
          busy = true;
          FeedbackPlayer.getInstance(Main_Activity.this).cancelPending();
          stopForegroundService();
          OverlayWidget.hideWidget(Main_Activity.this);
          dismissProgressDialog();
          AtraxKT.usbAttached = false;
          finish();
          AtraxKT.exitProcess();
        }
        case "ACTION_STOP_SERVICE" -> stopForegroundService();
        case "ACTION_UPDATE_CONNECTION_STATUS" -> {
          updateConnectionStatus(
                  intent.getBooleanExtra(
                          "PARAM_ACTION_UPDATE_CONNECTION_STATUS_DATA", false));
        }
        case "ACTION_CLEAR_MESSAGES_COUNTERS" -> updateBadges = true;
        case "ACTION_UPDATE_MSG_ORDER_COUNTERS" -> {
          // Messages are scrolled only when the value is non-zero and messages are allowed, unless
          // the fallback below applies.
          boolean needRefresh = true;

          // Sprawdzanie typu aktualizacji
          int showActiveOrders = intent.getIntExtra("PARAM_ACTION_UPDATE_MESSAGES_VALUE", 0);
          if (showActiveOrders == 0) {
            needRefresh = false;
          } else {
            if (!AtraxKT.messagesAllowed) {
              needRefresh = false;
            }
          }

          // Usunięte albo zmodyfikowane etapy
          Bundle extras = intent.getBundleExtra("PARAM_ACTION_UPDATE_ORDERS_BUNDLE");
          if (extras != null) {
            String cancelledOrderNo = extras.getString("PARAM_ACTION_UPDATE_ORDERS_CANCEL_ODRDER_DATA", null);
            // A missing or empty number shows no dialog. Both dialogs can appear for a single
            // broadcast.
            if (cancelledOrderNo != null && !cancelledOrderNo.isEmpty()) {
              DialogHelper dialogHelper = new DialogHelper();
              dialogHelper.showActivityDialog(Main_Activity.this,
                      String.format(getString(R.string.stageHasBeenCanceled), cancelledOrderNo), 2, true, false,
                      getString(R.string.btnOK_upperCase), null,
                      null, null, null);
            }
            String modifiedOrderNo = extras.getString("PARAM_ACTION_UPDATE_ORDERS_UPDATED_ORDER_DATA", null);
            if (modifiedOrderNo != null && !modifiedOrderNo.isEmpty()) {
              DialogHelper dialogHelper = new DialogHelper();
              dialogHelper.showActivityDialog(Main_Activity.this,
                      String.format(getString(R.string.stageHasBeenUpdated), modifiedOrderNo), 2, true, false,
                      getString(R.string.btnOK_upperCase), null,
                      null, null, null);
            }
          }

          // Odświeżanie panelu etapów (jeżeli aktualnie wyświetlany)
          OrdersV2ListFragment ordersFragment = (OrdersV2ListFragment) getNavigator().findFragment("MENU_ID_ORDERS");
          if (ordersFragment != null) {
            ToggleButton alignedCap = ordersFragment.rootView.findViewById(R.id.negative_button);
            TextView noOrders = ordersFragment.rootView.findViewById(R.id.ordersPageV2_noOrdes);
            // The lists are reloaded first so the adapter gets fresh data. A checked toggle means
            // active orders are shown; otherwise finished ones are shown, each with its own
            // empty-list text.
            ordersFragment.loadOrders();
            if (alignedCap.isChecked()) {
              ordersFragment.ordersAdapter.updateItems(ordersFragment.activeOrders);
              ordersFragment.updateEmptyView(ordersFragment.activeOrders,
                      noOrders, ordersFragment.getString(R.string.noStagesToExecute));
            }
            else {
              ordersFragment.ordersAdapter.updateItems(ordersFragment.finishedOrders);
              ordersFragment.updateEmptyView(ordersFragment.finishedOrders,
                      noOrders, ordersFragment.getString(R.string.historyEmpty));
            }
          }
          else {
            DashboardFragment dashboardFragment = (DashboardFragment) getNavigator().findFragment("MENU_ID_DASHBOARD");
            if (dashboardFragment != null) {
              dashboardFragment.showFirstOrder();
            }
            else {
              // When neither the orders panel nor the dashboard is open, this overrides the
              // earlier checks, so the messages list is scrolled to the end even if the value was
              // 0 or messages are not allowed.
              needRefresh = true;
            }
          }
          // Scrollowanie do wiadomości (jeżeli aktualnie wyświetlane)
          if (needRefresh) {
            MessagesFragment messagesFragment = (MessagesFragment) getNavigator().findFragment("MENU_ID_MESSAGES");
            if (messagesFragment != null) {
              messagesFragment.scrollTo(Messages_helper.scrollMsg.scrollToEnd, true);
            }
          }
          updateBadges = true;
        }
        case "ACTION_RELOGIN_REQUIRED" -> {
          stopForegroundService();
          DialogHelper dialogHelper = new DialogHelper();
          LogoutClickListener logoutListener = new LogoutClickListener(dialogHelper);
          // Wyświetlanie dialogu z poleceniem ponownego zalogowania
          String dialogMsg = null;
          // This is the same key the counters case reads as an int; here it is read as a string,
          // and a missing or empty value falls back to the default relogin text.
          if (intent.hasExtra("PARAM_ACTION_UPDATE_MESSAGES_VALUE")) {
            dialogMsg = intent.getStringExtra("PARAM_ACTION_UPDATE_MESSAGES_VALUE");
          }
          if (dialogMsg == null || dialogMsg.isEmpty())
            dialogMsg = context.getString(R.string.reloginRequired);
          // One listener handles all three dialog callbacks, so any way of closing it leads to
          // logout.
          dialogHelper.showTwoButtonDialog(context, null,
                  dialogMsg, 3,
                  context.getString(R.string.btnOK_upperCase), null,
                  logoutListener, logoutListener, logoutListener);
        }
        case "PARAM_ACTION_ACCOUNT_UPDATE_VALUE" -> {
          DialogHelper dialogHelper = new DialogHelper();
          dialogHelper.showCustomDialog(Main_Activity.this,
                  getString(R.string.appSettingsHasChanged), getString(R.string.toRefreshDoRelogin),
                  2, false, false, null,
                  getString(R.string.btnCLOSE_upperCase), null, null, null);
        }
        // This runs synchronously on the receiving thread, so backgroundTask must be set before
        // this broadcast can arrive.
        case "ACTION_SHOW_CHECK_UPDATE_WINDOW" -> backgroundTask.run();
        case "ACTION_SHOW_UPDATE_FORCE_WINDOW" -> {
          // The forced download runs on its own thread so it does not block onReceive.
          new Thread(new ForceDownloadAndNotifyRunnable(this, 0)).start();
        }
        case "ACTION_LOGOUT_CLOSE_APP" -> logOutAndFinish();
        case "ACTION_SHOW_PROTOCOL_DEF_CHANGED" -> {
          SignatureFragment signatureFragment = (SignatureFragment) getNavigator().findFragment("MENU_ID_ACCEPTANCE_REPORT");
          if (signatureFragment != null && !signatureFragment.isDirty) {
            // The flag is set before the dialog is shown, so repeated broadcasts show at most one
            // dialog until something clears it.
            signatureFragment.isDirty = true;
            DialogHelper dialogHelper = new DialogHelper();
            BackButtonListener backButtonListener = new BackButtonListener(signatureFragment, dialogHelper, 1);
            dialogHelper.showCustomDialog(signatureFragment.getContext(), null, signatureFragment.getString(R.string.protocolDefinitionChanged), 3, false, false, null,
                    signatureFragment.getString(R.string.btnCLOSE_upperCase), backButtonListener, backButtonListener, backButtonListener);
          }
        }
        case "ACTION_UPDATE_MSG_STATUS" -> {
          MessagesFragment messagesFragment = (MessagesFragment) getNavigator().findFragment("MENU_ID_MESSAGES");
          if (messagesFragment != null) {
            messagesFragment.scrollTo(Messages_helper.scrollMsg.doNotScroll, false);
          }
        }
        default -> {
        }
      }
      // Only the clear and counter cases set this, so badges are refreshed once after the switch.
      if (updateBadges) {
        updateBadges();
      }
    }
  }

  // Potwierdzenie zamknięcia aplikacji
  public final void confirmCloseApp() {
    AuthDialog authDialog = new AuthDialog(this);
    // The field dialogHelper is passed to the auth check, and the local one with the same name
    // backs the confirmation. If the auth dialog handles the exit, no confirmation is shown.
    boolean swallowed = authDialog.showIfNeeded(new ExitHandler(this), this, dialogHelper);
    if (swallowed) {
      return;
    }
    DialogHelper dialogHelper = new DialogHelper();
    dialogHelper.showActivityDialog(this, getString(R.string.closeApplication), 1,
            true, true,
            getString(R.string.btnYES_upperCase), getString(R.string.btnNO_upperCase), new CloseConfirmListener(this, dialogHelper, 0), null, null);
  }

}
