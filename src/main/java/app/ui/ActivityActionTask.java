/*
 * Runs one of several deferred UI and device actions, chosen by an integer code, as a Runnable
 * that can be posted to a thread or handler. The constructor stores a target and a payload whose
 * expected types depend on that code, and run() casts both and acts on them once. Two branches
 * stop the foreground service and poll until it is gone for about ten seconds. They then either
 * switch the active driver in the shared serverConfig or return to the login screen. Other
 * branches show progress, scroll a view, fill a news list, send an SMS, open the keyboard, start
 * map navigation, set up a copy progress dialog or apply a firewall when root is found.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.MainActivityTask;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.helpers.Firewall;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public final class ActivityActionTask implements Runnable {
    /**
     * Branch code for run(). Values 1 to 13 each have their own case, and every other value, such
     * as 0 or 14, runs the default service-stop and driver-switch branch.
     */
    public final int action;
    /**
     * Object acted upon. Each branch casts it to the type it expects, so a target that does not
     * match its action code fails with a ClassCastException when run() executes, not at
     * construction.
     */
    public final Object target;
    /**
     * Second argument whose type also depends on the action code, such as a String for codes 1 and
     * 4 or a List for codes 7 and 12.
     */
    public final Object payload;

    /**
     * Stores the three values unchanged. No type or range checking happens until run().
     */
    public ActivityActionTask(Object target, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Branches that touch views, such as 6, 7 and 12, must run on the main thread, as Android
        // requires for view changes. The default branch and branch 5 block their caller for up to
        // about ten seconds while polling.
        switch (action) {
            case 2: {
                Main_Activity activity = (Main_Activity) target;
                SingleUseValue con = (SingleUseValue) payload;

                // Hands the wrapped Intent straight to the activity's receiver with the activity
                // as the Context, so it is handled within this call rather than through a
                // broadcast.
                activity.actionReceiver.onReceive(activity, (Intent) con.object);
                return;
            }
            case 1: {
                Login_Screen_Activity activity = (Login_Screen_Activity) target;
                String str = (String) payload;

                activity.showProgress(str);
                return;
            }
            default: {
                Main_Activity activity = (Main_Activity) target;
                JsonHelper helper = (JsonHelper) payload;

                // Without a bound service connection nothing happens here: no dialog is dismissed
                // and no screen changes.
                if (activity.serviceConnection != null) {
                    FeedbackPlayer.getInstance(activity).cancelPending();

                    activity.stopForegroundService();

                    // Wait up to 10 seconds for the foreground service to stop
                    long startTime = SystemClock.elapsedRealtime();
                    boolean stopped = false;

                    // The check runs at least once. After each miss it pauses via sleepSafely(100)
                    // and repeats until more than 10000 ms of elapsedRealtime have passed, so
                    // about 100 checks if each pause lasts 100 ms. elapsedRealtime is monotonic,
                    // so wall-clock changes cannot shorten or stretch the wait.
                    do {
                        if (!(helper.isServiceRunning(Foreground_Service.class, activity))) {
                            stopped = true;
                            break;
                        }

                        helper.sleepSafely(100);
                    } while (SystemClock.elapsedRealtime() - startTime <= 10000);

                    if (stopped) {
                        activity.dismissProgressDialog();

                        // With a private APN configured, Wi-Fi is switched off, but only on
                        // devices that report the Wi-Fi feature; on other devices no WifiManager
                        // is fetched at all.
                        if (AtraxKT.serverConfig.privateAPN) {
                            WifiManager w;
                            PackageManager pm = activity.getPackageManager();

                            if(pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
                                Context con = activity.getApplicationContext();
                                w = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);

                                w.setWifiEnabled(false);
                            }
                        }

                        OverlayWidget.hideWidget(activity);

                        AtraxKT.loginPending = false;

                        // Fewer than two logged-in drivers, such as 0 or 1, means nobody remains,
                        // so the stored driver list is cleared with null and the login screen
                        // opens. With 2 or more, the other driver stays logged in and becomes
                        // active.
                        if (AtraxKT.serverConfig.driversLoggedIn < 2) {
                            AtraxKT.serverConfig.driversLoggedIn = 0;

                            helper.saveLoggedDrivers(activity, null);

                            Intent loginScreen = new Intent(activity, Login_Screen_Activity.class);

                            // Both new screens get the fromInternal extra set to true, which the
                            // receiving activity can read.
                            loginScreen.putExtra("fromInternal", true);

                            activity.startActivity(loginScreen);

                            // finish removes this screen from the back stack after the login
                            // screen starts.
                            activity.finish();
                        }
                        else {
                            // Flips the active driver: 0 becomes 1, and any other value, such as 1
                            // or 2, becomes 0.
                            if (AtraxKT.serverConfig.activeDriver == 0) {
                                AtraxKT.serverConfig.activeDriver = 1;
                            }
                            else {
                                AtraxKT.serverConfig.activeDriver = 0;
                            }

                            AtraxKT.serverConfig.driversLoggedIn = 1;

                            // The saved list holds only the standby driver's login. It is read
                            // after the flip above, so the new activeDriver is already in place
                            // when getStandbyDriver is called.
                            ArrayList list = new ArrayList<>();
                            list.add(AtraxKT.serverConfig.getStandbyDriver().login);

                            helper.saveLoggedDrivers(activity, list);

                            // Here finish comes before the start, so a new Main_Activity instance
                            // replaces this one.
                            activity.finish();

                            Intent mainScreen = new Intent(activity, Main_Activity.class);
                            mainScreen.putExtra("fromInternal", true);
                            activity.startActivity(mainScreen);
                        }
                    } else {
                        // On timeout the service may still be running, so only the progress dialog
                        // is closed and an error dialog is shown. No driver state changes.
                        activity.dismissProgressDialog();

                        DialogHelper dialogHelper = new DialogHelper();
                        dialogHelper.showActivityDialog(activity, activity.getString(R.string.cannot_finish_service), 3, false,
                                false, null, activity.getString(R.string.btnCLOSE_upperCase), null, null, null);
                    }
                }
                return;
            }
            case 3: {
                Main_Activity activity = (Main_Activity) target;
                DialogHelper helper = (DialogHelper) payload;

                // Shows the GPS-disabled notice, then closes the dialog held by the payload.
                DialogHelper dialogHelper = new DialogHelper();
                dialogHelper.showActivityDialog(activity, activity.getString(R.string.gps_location_service_disabled), 3, true,
                        false, null, activity.getString(R.string.btnCLOSE_upperCase),null, null, null);

                helper.dismiss();
                return;
            }
            case 4: {
                Main_Activity activity = (Main_Activity) target;
                String name = (String) payload;

                activity.showProgress(name);
                return;
            }
            case 5: {
                Main_Activity activity = (Main_Activity) target;
                ListItem driver = (ListItem) payload;

                if(activity.serviceConnection != null) {
                    // Shows the finishing-tasks progress text before the blocking wait below.
                    activity.showProgressSafely(activity.getString(R.string.finishing_tasks));

                    activity.stopForegroundService();

                    // Wait up to 10 seconds for the foreground service to stop
                    long startTime = SystemClock.elapsedRealtime();
                    boolean stopped = false;

                    do {
                        if (!(activity.logger.isServiceRunning(Foreground_Service.class, activity))) {
                            stopped = true;
                            break;
                        }

                        activity.logger.sleepSafely(100);
                    } while (SystemClock.elapsedRealtime() - startTime <= 10000);

                    if (stopped) {
                        // The chosen ListItem and the flipped active driver are both set before
                        // task 7 is posted.
                        activity.deviceManager = driver;

                        // Same flip as the default branch: 0 gives 1, and any other value gives 0.
                        AtraxKT.serverConfig.activeDriver = (AtraxKT.serverConfig.activeDriver != 0) ? 0 : 1;

                        activity.dismissProgressDialog();

                        activity.runOnUiThread(new MainActivityTask(activity, 7));
                    }
                    else {
                        activity.dismissProgressDialog();

                        // On timeout, task 6 is posted instead of 7, and then the cannot-finish
                        // dialog appears.
                        activity.runOnUiThread(new MainActivityTask(activity, 6));

                        DialogHelper dialogHelper = new DialogHelper();
                        dialogHelper.showActivityDialog(activity, activity.getString(R.string.cannot_finish_service), 3, false,
                                false, null, activity.getString(R.string.btnCLOSE_upperCase), null, null, null);
                    }
                } else {
                    // With no service connection there is nothing to stop, so task 7 is posted at
                    // once without changing activeDriver or deviceManager.
                    activity.runOnUiThread(new MainActivityTask(activity, 7));
                }
                return;
            }
            case 6: {
                AboutFragment fragment = (AboutFragment) target;
                Button button = (Button) payload;

                ScrollView scrollView = fragment.rootView.findViewById(R.id.about_scrollView);
                // The cast truncates before the subtraction. A button at y 500.7 gives 500, so the
                // view scrolls to 480, leaving 20 px above the button.
                scrollView.smoothScrollTo(0, (int) button.getY() - 20);
                return;
            }
            case 7: {
                NewsUpdateTask task = (NewsUpdateTask) target;
                List items = (List) payload;

                // The weak reference is checked so the list is not filled after its context has
                // been collected.
                if (task.contextRef.get() != null) {
                    RecyclerView rView = task.fragment.rootView.findViewById(R.id.updateNews_list);

                    rView.setLayoutManager(new LinearLayoutManager(task.fragment.getActivity()));

                    // A new adapter is created on every call, and the items are assigned after
                    // setAdapter. notifyDataSetChanged then makes the list bind the new items.
                    NewsAdapter adapter = new NewsAdapter();
                    rView.setAdapter(adapter);

                    adapter.items = items;
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            case 8: {
                String text = (String) target;
                String number = (String) payload;

                SmsManager sms = SmsManager.getDefault();

                // Texts that divideMessage keeps in one part go as one SMS. Longer texts are
                // split by divideMessage and sent as a multipart message.
                if (sms.divideMessage(text).size() < 2) {
                    // Null sent and delivery intents mean no result callbacks come back for either
                    // kind of message.
                    sms.sendTextMessage(number, null, text, null, null);
                }else {
                    sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null);
                }
                return;
            }
            case 9: {
                StepLabelUpdater updater = (StepLabelUpdater) target;
                View root = (View) payload;

                TextInputEditText note = root.findViewById(R.id.attachNoteFile_noteText);
                // Focus is requested first so the soft keyboard opens for this note field.
                note.requestFocus();

                InputMethodManager imm = (InputMethodManager) updater.context.context.getSystemService(Context.INPUT_METHOD_SERVICE);

                if(imm != null) {
                    imm.showSoftInput(note, 1);
                }
                return;
            }
            case 10: {
                Context con = (Context) target;
                TextInputEditText inputEditText = (TextInputEditText) payload;

                InputMethodManager imm = (InputMethodManager) con.getSystemService(Context.INPUT_METHOD_SERVICE);

                // If either the manager or the field is null, the call is skipped silently.
                if (imm != null && inputEditText != null) {
                    imm.showSoftInput(inputEditText, 1);
                }
                return;
            }
            case 11: {
                MapNavigator.NaviMenuWaiter task = (MapNavigator.NaviMenuWaiter) target;
                MapFragment mapFragment = (MapFragment) payload;

                // A null target point means the stored route file is opened with its alternative.
                // Otherwise the fragment navigates to the point.
                if (task.target == null) {
                    task.outer.openRouteFile(task.routeFile, task.routeAlt, mapFragment);
                } else {
                    task.outer.navigateToPoint(task.target, mapFragment);
                }
                return;
            }
            case 12: {
                ServiceHolder.MapCopyTask task = (ServiceHolder.MapCopyTask) target;
                List files = (List) payload;

                Activity activity = task.activityRef.get();
                // Stops before building a dialog on an activity that was collected or is closing.
                if(activity == null || activity.isFinishing()) {
                    return;
                }

                // An existing dialog is reused, so repeated calls update one dialog instead of
                // stacking new ones.
                if (task.progressDialog == null) {
                    task.progressDialog = new ProgressDialog(activity);
                }

                // Shows progress as current/max. With no fraction digits, 1 of 3 files reads 33%
                // rather than 33.3%.
                task.progressDialog.setProgressNumberFormat("%1d/%2d");

                NumberFormat percentInstance = NumberFormat.getPercentInstance();
                percentInstance.setMaximumFractionDigits(0);

                task.progressDialog.setProgressPercentFormat(percentInstance);
                task.progressDialog.setIndeterminate(false);
                task.progressDialog.setCancelable(false);
                task.progressDialog.setMessage(activity.getString(R.string.mapFilesUpdateDotDotDot));
                task.progressDialog.setProgressStyle(1);
                task.progressDialog.setCanceledOnTouchOutside(false);
                // Progress starts at 1 out of files.size(), for example 1/4 and 25% for four
                // files.
                task.progressDialog.setProgress(1);
                task.progressDialog.setMax(files.size());

                // show is called only when the dialog is not already showing, so a reused dialog
                // is not shown twice.
                if (!(task.progressDialog.isShowing())) {
                    task.progressDialog.show();
                }
                return;
            }
            case 13: {
                SettingsFragment fragment = (SettingsFragment) target;
                Context con = (Context) payload;

                // Firewall rules are applied only when root access is available
                String[] commands = new String[]{"su", ""};
                // The result is kept in the shared rooted field, so it outlasts this call. A false
                // result leaves the firewall untouched.
                AtraxKT.rooted = fragment.checkBinaries(commands);

                if (AtraxKT.rooted) {
                    Firewall firewall = new Firewall(con);
                    firewall.applyFirewall();
                }
                return;
            }
        }
    }

}
