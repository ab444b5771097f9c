package pl.renrovel.jatrax_kt_mobile.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import app.ui.AppHelper;
import app.ui.AppSettings;
import app.ui.DialogHelper;
import app.ui.DrawerMenuAdapter;
import app.ui.FileQueue;
import app.ui.KioskScreen;
import app.ui.LanguageLoaderThread;
import app.ui.LocationTracker;
import app.ui.MapFragment;
import app.ui.MapNavigator;
import app.ui.ServerConfig;
import app.ui.SessionProvider;
import app.ui.UpdateHelper;
import app.ui.UpdateListener;
import app.ui.WaitForConnectionFragment;
import app.ui.ActivityActionTask;
import app.ui.MainActivityBridge;
import java.io.File;
import java.util.Objects;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

/**
 * Fields left public are read and written from outside this activity and from its background
 * tasks, so keep their names and types stable.
 */
@SuppressWarnings("all")
public class Main_Activity extends BaseClass implements KioskScreen {

    public String cardFilePrefix;
    public FileQueue appModeHolder;
    public boolean busy;
    public volatile int navigationState;
    public ProgressDialog progressDialog;
    public DrawerLayout drawerLayout;
    public ListView listView;
    public DrawerMenuAdapter cardAdapter;
    public AppHelper logger;

    /**
     * Static and volatile, so every instance and thread sees a set flag. While it is set,
     * stopKiosk refuses to run.
     */
    public static volatile boolean fragmentDetachGuard;
    public static String currentMenuId = "";
    public static String pendingDeviceId = "";

    private static final String STATUS_MENU = "STATUS_MENU";
    private static final String TACHO_DEVICE_DETAILS = "ID_TACHO_DRIVER_DETAILS";

    private static final String NAVI_MENU = "MENU_ID_NAVI";

    @Override
    public final void stopKiosk() {
        // Only a dialog is shown here; the stop task is not started.
        if (fragmentDetachGuard) {
            new DialogHelper().showActivityDialog(this,
                    this.getString(R.string.ddd_reader_in_use),
                    3, true, true, null, this.getString(R.string.btnCLOSE_upperCase), null, null, null);
            return;
        }
        // Stopping runs on a worker thread, not on the UI thread.
        new Thread(new MainActivityTask(this, 4)).start();
    }

    public final void dismissProgressDialog() {
        // The dialog may only be touched on the main thread; calls from other threads are handed
        // over to it instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = null;
        } else {
            runOnUiThread(new MainActivityTask(this, 2));
        }
    }

    @Override
    public final void attachBaseContext(Context base) {
        AppHelper helper = AppHelper.InstanceHolder.INSTANCE;
        logger = helper;
        ServerConfig serverConfig = AtraxKT.serverConfig;
        Objects.requireNonNull(helper);
        if (base != null && serverConfig != null) {
            // An activeDriver of 0 selects driver1; any other value selects driver2.
            AppSettings driver = (serverConfig.activeDriver == 0) ? serverConfig.driver1 : serverConfig.driver2;
            helper.loadSettings(base, driver.login, driver);
        }
        // The wrapped context takes the standby driver's language, so resources resolve in that
        // language.
        super.attachBaseContext(SessionProvider.wrapContext(base, AtraxKT.serverConfig.getStandbyDriver().language));
    }

    public final void highlightSelectedItem() {
        // Stays -1 when there is no adapter, the menu id is null or empty, or no key matches. The
        // checked row is then left unchanged.
        int pos = -1;
        String mc = currentMenuId;
        if (cardAdapter != null && mc != null && !mc.isEmpty()) {
            for (int i = 0; i < cardAdapter.items.size(); i++) {
                if (cardAdapter.items.get(i).key.equals(mc)) {
                    pos = i;
                    break;
                }
            }
        }

        if (pos != -1) {
            listView.setItemChecked(pos, true);
        }
    }

    @Override
    public final void showNotification(int major, int minor, int buildVersionCode, String appUrl, int fileSize, boolean isMandatory) {
        // Only one download may run; a second request just shows a dialog.
        if (UpdateListener.isUpdateInProgress()) {
            new DialogHelper().showCustomDialog(this, null,
                    this.getString(R.string.downloadingUpdateInProgress),
                    3, true, false, null, this.getString(R.string.btnCLOSE_upperCase), null, null, null);
            return;
        }
        new UpdateHelper.DownloadUpdateTask(this,
                new MainActivityBridge(this),
                major, minor, buildVersionCode, appUrl, fileSize, isMandatory)
                .execute(new ServerConfig[]{AtraxKT.serverConfig});
    }

    @Override
    public final void refreshList() {
        MapFragment mf = (MapFragment) getSupportFragmentManager().findFragmentByTag(NAVI_MENU);
        if (mf != null) {
            WaitForConnectionFragment waitFrag = mf.getWaitFragment();
            if (waitFrag != null) {
                new LanguageLoaderThread(waitFrag).start();
            }
        }

    }

    public final void openRouteFile(String abPath, String fmt, int num) {
        // A null or empty path or format returns without any dialog.
        if (abPath != null && !abPath.isEmpty() && fmt != null && !fmt.isEmpty()) {
            String msg = "";
            boolean critical = false;
            File file = new File(abPath);
            // An unreadable file gives a non-critical dialog; a readable file in an unsupported
            // format gives a critical one.
            if (!file.canRead()) {
                msg = this.getString(R.string.routeFileNotExists);
                critical = false;
            } else {
                // The format is compared with its leading dot, so "sgc" is rejected.
                if (".sgc".equals(fmt)) {
                    msg = "";
                } else {
                    msg = this.getString(R.string.routeFormatNotSupported);
                }

                if (!msg.isEmpty()) {
                    critical = true;
                } else {
                    MapFragment map = (MapFragment) getSupportFragmentManager().findFragmentByTag(NAVI_MENU);
                    MapNavigator mapNav = new MapNavigator(this);
                    // With no map fragment the route loads on a background thread; otherwise it
                    // opens directly, and a failure leaves the current screen in place.
                    if (map == null) {
                        mapNav.new RouteLoader(abPath, fmt, num).start();
                    } else {
                        if (!mapNav.openRouteFile(abPath, fmt, map)) return;
                    }

                    this.showMessage(NAVI_MENU);
                    return;
                }
            }

            new DialogHelper().showActivityDialog(this, msg, 3, critical, false, null, this.getString(R.string.btnCLOSE_upperCase), null, null, null);
        }
    }

    @Override
    public final void onResumeScreen() {
        // Converts milliseconds to seconds, e.g. 1,700,000,000,000 ms becomes 1,700,000,000 s.
        appModeHolder.enqueueRemoval(AtraxKT.serverConfig, logger.toServerTime(System.currentTimeMillis()) / 1000L, false);

        if (!logger.needsSync(this, null)) {
            new Thread(new ActivityActionTask(this, logger, 14)).start();
        } else {
            showProgressSafely(getString(R.string.finishing_tasks));
            // While a sync is still needed, the next step waits 5000 ms behind a progress dialog.
            new Handler().postDelayed(new MainActivityTask(this, 5), 5000L);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes other than 10 and 4 are ignored.
        switch (requestCode) {
            case 10:
                if (LocationTracker.isGpsEnabled(this)) {
                    checkPlayServices();
                } else
                    new DialogHelper().showActivityDialog(this,
                            this.getString(R.string.gps_location_service_disabled),
                            3, true, false, null, this.getString(R.string.btnCLOSE_upperCase), null, null, null);
                break;
            case 4:
                showMessage(pendingDeviceId);
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        // An open drawer takes priority over any screen change.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawers();
        else if (currentMenuId.equals(TACHO_DEVICE_DETAILS)
                || currentMenuId.equals(STATUS_MENU)) {
            showMenuFragment(pendingDeviceId, null);
        } else if (cardFilePrefix.equals(currentMenuId)) {
            confirmCloseApp();
        } else if ("MENU_ID_ORDERS".equals(currentMenuId) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager fm = getSupportFragmentManager();
            fm.VDZMSMnXgpLwyRJ5ILAGuZzkKl8LMMO4Rzo3NWt0DXDX12u0OvhJFEOcjOPL(fm.new oX3mFzIvjD49JrjjLVv6vEL0WsUYm4rYwshVbCuTT4zHiB81Dl_2(-1, 0), false);
        } else {
            showMessage(cardFilePrefix);
        }
    }
}
