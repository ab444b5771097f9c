package pl.renrovel.jatrax_kt_mobile.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import app.ui.ActivityActionTask;
import app.ui.AppHelper;
import app.ui.CardStatus;
import app.ui.DialogHelper;
import app.ui.DrawerMenuAdapter;
import app.ui.FeedbackPlayer;
import app.ui.KioskScreen;
import app.ui.ListItem;
import app.ui.OverlayWidget;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public class Main_Activity extends BaseClass implements KioskScreen {
    /**
     * The two parts are joined with no dot between them, so the action string is exactly the
     * package text followed directly by "KT4_ACTION_USB_DEVICE_ATTACHED".
     */
    public static final String USB_ATTACHED_ACTION = "pl.renrovel.atrax_kt_mobile".concat("KT4_ACTION_USB_DEVICE_ATTACHED");
    public Toolbar toolbar;

    public volatile int navigationState;

    public AppHelper logger;

    public static String pendingMenuId = "";

    public boolean busy;
    public boolean resumePending;

    public ListItem deviceManager;

    public DrawerMenuAdapter cardAdapter;
    public CardStatus cardStatusInfo;



    public enum dddMSG {
        dddReaderConn,
        dddReaderDisc,
        dddConnecting,
        dddReadStart,
        dddReadStop,
        dddFinishing,
        dddRFinish,
        dddProgress,
        dddError
    }


    public final void restoreDriverSwapSelection() {
        AppCompatSpinner spinner = toolbar.findViewById(R.id.driverSwapSpinner);
        // If there is no selection data, the spinner is left as it is.
        if (deviceManager == null) return;
        spinner.setSelection(deviceManager.position);
    }

    public final void closeApplication() {
        // Wi-Fi is turned off only when the private APN setting is on and the device has Wi-Fi.
        if (AtraxKT.appSettings.privateAPN && getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            WifiManager wifiManager = (WifiManager)(getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            wifiManager.setWifiEnabled(false);
        }

        // Set before teardown begins, so other code can see that shutdown is in progress.
        busy = true;

        FeedbackPlayer.getInstance(this).cancelPending();

        stopForegroundService();

        AtraxKT.appSettings.driversLoggedIn = 0;
        logger.saveLoggedDrivers(this, null);

        OverlayWidget.hideWidget(this);

        dismissProgressDialog();
        AtraxKT.usbReceiverRegistered = false;

        finish();
    }

    public final class LogoutClickListener implements View.OnClickListener {
        public final DialogHelper owner;

        public LogoutClickListener(DialogHelper owner) {
            this.owner = owner;
        }

        @Override
        public final void onClick(View v) {

            owner.dismiss();

            logger.saveLoggedDrivers(Main_Activity.this, null);
            AtraxKT.appSettings.driversLoggedIn = 0;

            showProgressSafely(getString(R.string.finishing_tasks));
            long started = SystemClock.elapsedRealtime();
            // wait up to 10 s for the foreground service to stop
            while(true) {
                // The check repeats every 100 ms. Once 10 s have passed, the loop ends even if the
                // service is still running, and logout continues.
                if (logger.isServiceRunning(Foreground_Service.class, Main_Activity.this)) {
                    logger.sleepSafely(100);
                    if (SystemClock.elapsedRealtime() - started > 10_000) break; else continue;
                }

                break;
            }
            dismissProgressDialog();

            // The activity is finished before the login screen starts, and the extras tell that
            // screen to open its login page.
            finish();
            Intent i = new Intent(Main_Activity.this, Login_Screen_Activity.class);
            i.putExtra("fromInternal", true);
            i.putExtra("forceLoginPage", true);
            startActivity(i);
        }
    }

    public final class DriverSwapClickListener implements View.OnClickListener {

        public final DialogHelper owner;

        public DriverSwapClickListener(DialogHelper owner) {
            this.owner = owner;
        }

        @Override
        public final void onClick(View v) {
            restoreDriverSwapSelection();
            owner.dismiss();
        }
    }

    public final class SyncClickListener implements View.OnClickListener {
        public final DialogHelper owner;
        public final ListItem swapData;

        public SyncClickListener(DialogHelper owner,
                          ListItem swapData) {

            this.owner = owner;
            this.swapData = swapData;
        }

        @Override
        public final void onClick(View v) {

            owner.dismiss();
            // Runs on a new thread so the action does not block the click handler.
            new Thread(
                    new ActivityActionTask(Main_Activity.this, swapData, 5)
            ).start();
        }
    }

    public final void updateCardStatus(DrawerMenuAdapter.MenuItem2 item, int nowStatus) {

        cardStatusInfo.cardStatus = nowStatus;
        // The menu item's colour index takes the raw status number.
        item.colorIndex = nowStatus;


        // czas stanu karty trzymamy w czasie serwera
        cardStatusInfo.cardStatusDateTime = logger.toServerTime(System.currentTimeMillis());

        // The status and its server-time stamp are stored together in "common_cfg". apply() writes
        // them in the background.
        SharedPreferences.Editor editor = getSharedPreferences("common_cfg", MODE_PRIVATE).edit();

        editor.putInt("cardStartStop_Status", cardStatusInfo.cardStatus);
        editor.putLong("cardStartStop_DateTime", cardStatusInfo.cardStatusDateTime);

        editor.apply();

        // This must run before the next two lines, because it fills in the title and caption they
        // copy into the menu item.
        refreshCardStatusMenu(cardStatusInfo);
        item.title = cardStatusInfo.cardStatusMenuTitle;
        item.subtitle = cardStatusInfo.cardStatusDateTimeMenuCaption;

        cardAdapter.notifyDataSetChanged();
    }


    @Override
    public final void restoreState(Bundle extras) {
        showMenuFragment("MENU_ID_ORDERS", false, extras);
    }

    @Override
    public final void reload() {
        selectMenuItem("STATUS_DRIVER_CARD", null);
    }

    @Override
    public final void onResumeScreen() {
        setKioskMode(false);
        showMenuFragment(pendingMenuId, true, null);
    }

    /**
     * Returns false only for a null status. Status 0, status 1 and every other value each get
     * their own title and caption.
     */
    public final boolean refreshCardStatusMenu(CardStatus cs) {
        if (cs == null) return false;

        if (cs.cardStatus == 0) {
            cs.cardStatusMenuTitle = "1";
            cs.cardStatusDateTimeMenuCaption = "2";
        } else if (cs.cardStatus == 1){
            cs.cardStatusMenuTitle = "11";
            cs.cardStatusDateTimeMenuCaption = "22";
        } else {
            cs.cardStatusMenuTitle = "111";
            cs.cardStatusDateTimeMenuCaption = "222";
        }

        return true;
    }

}
