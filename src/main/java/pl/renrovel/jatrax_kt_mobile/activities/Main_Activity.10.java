package pl.renrovel.jatrax_kt_mobile.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import app.ui.ActivityActionTask;
import app.ui.AppHelper;
import app.ui.AppSettings;
import app.ui.BroadcastRegistry;
import app.ui.DrawerMenuAdapter;
import app.ui.FeedbackPlayer;
import app.ui.KioskScreen;
import app.ui.MainServiceConnection;
import shared.NightModeManager;
import shared.PollTask;
import java.util.ArrayList;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public class Main_Activity extends BaseClass implements KioskScreen {

    public Toolbar toolbar;
    public PollTask pollRunnable;

    public enum dddMSG {
        dddReaderConn, dddReaderDisc,
        dddConnecting, dddReadStart,
        dddReadStop, dddFinishing,
        dddRFinish, dddProgress,
        dddError
    }

    public String cardFilePrefix;

    public MainActivityTask backgroundTask;
    public final Handler uiHandler = new Handler();

    /**
     * This is static, so the lock state is shared by every instance of the activity and survives
     * recreation.
     */
    public static volatile boolean fragmentDetachGuard;
    public static String currentMenuId = "";
    public boolean autoSave;
    public volatile boolean cancelRequested;
    public volatile boolean finishRequested;
    public boolean busy;
    public boolean actionReceiverRegistered;

    public AppHelper logger;
    public ProgressDialog progressDialog;
    public DrawerMenuAdapter cardAdapter;

    public boolean serviceBound = false;
    public MainServiceConnection serviceConnection = null;

    public final void showProgress(String text) {
        // Any earlier dialog is dismissed so that only one is ever shown.
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(text);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    public final boolean isLocked() {
        return fragmentDetachGuard;
    }

    @Override
    public final ArrayList<DrawerMenuAdapter.MenuItem2> getAppList() {
        // This returns the adapter's own list, so cardAdapter must already be set.
        return cardAdapter.menuItems;
    }

    public final void showMessage(String message) {
        selectMenuItem(message, false, null);
    }

    @Override
    public final void clearState() {
        cancelRequested = true;
        sendDddStatus(dddMSG.dddFinishing, "");
    }

    @Override
    public final void launchApp(String configFile) {
        cardFilePrefix = configFile;
    }

    public final void showProgressSafely(final String txt) {
        // The dialog must be built on the main thread. Other threads post an ActivityActionTask to
        // the UI thread instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showProgress(txt);
        } else {
            runOnUiThread(new ActivityActionTask(this, txt, 4));
        }
    }

    @Override
    public final void setKioskFlags(boolean b, boolean m) {
        final AppSettings settings = AtraxKT.app.getSettings();
        if (settings.nightModeAuto) {
            // In automatic mode the value depends on the SDK level: -1 from API 28 on, 0 below it.
            NightModeManager.setNightMode(Build.VERSION.SDK_INT >= 28 ? -1 : 0);
        } else {
            if (settings.nightMode_DayNight) {
                NightModeManager.setNightMode(1);
            } else {
                NightModeManager.setNightMode(2);
            }
        }
        if (b) {
            if (m) {
                // The flag goes on the current intent before recreate(), so the recreated activity
                // reads it back through getIntent().
                getIntent().putExtra("showConfigChangeMsg", true);
            }
            // The activity is recreated only when b is true. m on its own has no effect.
            recreate();
        }
    }

    public final void startBackgroundTask() {
        Thread thread = new Thread(new MainActivityTask(this, 9));
        thread.start();
    }

    public final void stopForegroundService() {
        // The fields are cleared after unbinding so that onDestroy does not unbind the same
        // connection a second time, which Android rejects with an exception.
        if (serviceBound && serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
            serviceBound = false;
        }
        Intent intent = new Intent(getBaseContext(), Foreground_Service.class);
        intent.setAction("pl.renrovel.atrax_kt_mobile.STOP_SERVICE");
        startService(intent);
    }

    public final void updateConnectionStatus(boolean connected) {
        String label;
        int color;
        final SpannableString spannableString;
        if (connected) {
            color = getResources().getColor(R.color.green4);
            label = getString(R.string.online);
            spannableString = new SpannableString(label);
        } else {
            color = getResources().getColor(R.color.red2);
            label = getString(R.string.offline);
            final String statusTxt = label + " " + getString(R.string.connectionInProgress);
            spannableString = new SpannableString(statusTxt);
        }
        // Only the online or offline label is coloured. For an offline label of 7 characters the
        // span covers 0 to 7, and the appended progress text keeps the default colour.
        spannableString.setSpan(new ForegroundColorSpan(color), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final AppCompatTextView connectionStatus = toolbar.findViewById(R.id.connectionStatus);
        final Drawable[] drawables = connectionStatus.getCompoundDrawablesRelative();
        // Index 0 of the relative drawables is the start drawable. It is null when none is set, so
        // tinting is skipped.
        final Drawable startDrawable = drawables[0];
        if (startDrawable != null) {
            ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            startDrawable.setColorFilter(filter);
        }
        connectionStatus.setText(spannableString);
    }

    public final void updateNavigationBarVisibility() {
        boolean shouldShow;
        // Unknown ids, and the initial empty id, hide the bar.
        switch (currentMenuId) {
            case "MENU_ID_DASHBOARD":
            case "MENU_ID_DDD_FILES":
            case "MENU_ID_TEMPS_PREVIEW":
            case "MENU_ID_WIFI_MANAGER_S":
            case "MENU_ID_ORDERS":
            case "STATUS_DRIVER_CARD":
            case "MENU_ID_STATUS_V2":
                shouldShow = true;
                break;
            default:
                shouldShow = false;
                break;
        }
        findViewById(R.id.bottomNavigationBar).setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls then return this newest intent, not the one that started the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        logger.setScreenTimeout(this, AtraxKT.app.backlightTimeSystemBackup); // Restore the system backlight time
    }

    @Override
    public final void onDestroy() {
        String.format("onDestroy: is finishing: %s", Boolean.valueOf(isFinishing()));
        FeedbackPlayer.getInstance(this).cancelPending();
        uiHandler.removeCallbacks(pollRunnable);
        uiHandler.removeCallbacks(backgroundTask);
        // This is volatile because other threads poll it to stop their work.
        cancelRequested = true;
        if (autoSave) {
            // The receiver is unregistered only under the same autoSave condition that governs its
            // use.
            BroadcastReceiver registeredReceiver = this.receiver;
            if (registeredReceiver != null) {
                unregisterReceiver(registeredReceiver);
            }
        }
        if (actionReceiverRegistered && actionReceiver != null) {
            BroadcastRegistry.getInstance(this).unregister(actionReceiver);
        }
        if (serviceBound && serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
            serviceBound = false;
        }
        BroadcastRegistry.getInstance(this).dispatchIntent(new Intent("ACTION_KNOX_CLOSE_KNOX_ACTIVITY"));
        super.onDestroy();
        if (busy) {
            AtraxKT.clearKnox();
        }
    }
}
