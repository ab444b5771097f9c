/*
 * Sends navigation requests either to a map window's connection fragment or to the Google Maps
 * app, and shows one shared connection-error dialog when neither is available. navigateToPoint and
 * openRouteFile find a WaitForConnectionFragment through the given MapFragment and pass the work
 * to a newly started thread. NaviMenuWaiter polls the activity's fragments for the tag
 * MENU_ID_NAVI and posts an ActivityActionTask to the main looper once it appears.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

public final class MapNavigator {
    public final Main_Activity activity;
    public MapNavigator(Main_Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks for a vehicle registration number (prefilled with regNo, or with the number saved
     * within the last hour when regNo is null) and looks up its e-TOLL / SENT business id
     * (ClickListener default case, then SentTollStatusTask).
     */
    public final void showLogger(JsonHelper preferences, String regNo) {
        // The one DialogHelper goes to both listeners, so they work on the dialog it shows.
        DialogHelper inputDialog = new DialogHelper();
        inputDialog.showSimpleDialog(activity, R.layout.alertdialog_custom_input, null, false,
                activity.getString(R.string.btnOK_upperCase),
                new ClickListener(this, inputDialog, preferences, 7),
                new EtollDialogShowListener(this, inputDialog, regNo, preferences, 0));
    }

    public final void showMapApiError() {
        new DialogHelper().showActivityDialog(
                activity,
                activity.getString(R.string.errorConnectingToMapAPI),
                3,
                true,
                true,
                null,
                activity.getString(R.string.btnCLOSE_upperCase),
                null,
                null,
                null);
    }

    public final boolean openRouteFile(String str,String filename, MapFragment mapWnd) {
        // The whole name must equal .sgc, so route.sgc does not match; any other name returns
        // false with no dialog.
        if (".sgc".equals(filename)) {
            WaitForConnectionFragment wndWait = mapWnd.findSygicFragment();
            if(null!=wndWait) {
                RouteSendTask word = new RouteSendTask(wndWait, str);
                word.start();
                return true;
            }
            else
                showMapApiError();}

        return false;
    }

    public final boolean navigateToPoint(GeoPoint point, MapFragment mapWnd) {
        if(null!=mapWnd){
            WaitForConnectionFragment conn=mapWnd.findSygicFragment();
            if(null!=conn){
                // A null point still returns true; only the thread is skipped.
                if(null != point) {
                    LogThread word = new LogThread(conn, point);
                    word.start();
                }
                return true;
            }
        }
        else
        {
            boolean mapsDetected = false;
            if (DeviceCheck.isGoogleMapsInstalled()) {
                String url =
                        "https://www.google.com/maps/dir/?api=1&travelmode=driving&dir_action=navigate&destination=" +
                                Double.toString(point.longitude) +
                                "," +
                                Double.toString(point.latitude);
                Uri gmmIntentUri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Setting the package means only Google Maps handles the view intent.
                intent.setPackage("com.google.android.apps.maps");
                activity.startActivity(intent);
                mapsDetected = true;
            }
            // Launching Google Maps still returns false; true means the request went to the map
            // window's connection.
            if (mapsDetected) {
                return false;
            }
        }

        // Reached when the map window has no connection fragment, or there is no window and Google
        // Maps is not installed.
        showMapApiError();
        return false;
    }

    public static final class GeoPoint {
        public double latitude;
        public double longitude;
        public GeoPoint(double lat,double lon){
            latitude=lat;
            longitude=lon;
        }
    }

    public final class NaviMenuWaiter extends Thread {
        public final MapNavigator outer = MapNavigator.this;
        /**
         * Taken at construction, so the 6000 ms timeout counts from creation, not from start().
         */
        public final long startedAt = SystemClock.elapsedRealtime();
        public final String routeFile;
        public final String routeAlt;
        public final int attempts;
        public final MapNavigator.GeoPoint target;
        public final int timeoutMs;

        public NaviMenuWaiter(String str1, String str2, int count) {
            routeFile = str1;
            routeAlt = str2;
            attempts = count;
            timeoutMs=6000;
            target=null;
        }

        @Override
        public final void run() {
            // This constructor always sets target to null, so both route strings must be non-empty
            // or the thread ends with no dialog.
            if(null==this.target) {
                if (null == routeFile || routeFile.isEmpty())
                    return;
                if (null == routeAlt || routeAlt.isEmpty())
                    return;
            }
            // Poll for the navigation menu until the timeout runs out
            while (SystemClock.elapsedRealtime() - this.startedAt < this.timeoutMs) {
                MapFragment tmp=(MapFragment) activity.getSupportFragmentManager().findFragmentByTag("MENU_ID_NAVI");
                if(null==tmp) {
                    try {
                        // Checks every 500 ms, so about twelve checks fit in the 6000 ms window.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                } else {
                    // Fragment work is posted to the main looper because this runs on a background
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new ActivityActionTask(this, tmp, 11));
                    return;
                }
            }
            // Reached only when the timeout passes without the fragment appearing.
            MapNavigator.this.showMapApiError();
        }
    }
}
