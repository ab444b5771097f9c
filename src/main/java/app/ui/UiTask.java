/*
 * Bundles a dozen unrelated deferred actions into one Runnable, picking the action by the integer
 * type fixed at construction and casting target to the class that action expects. Callers must
 * pair each type with a matching target, because a mismatch throws ClassCastException only when
 * run() executes. Types 0 to 11 each have their own case, and any other value treats target as a
 * FeedbackPlayer. Several cases change views or show dialogs, so by Android's rules they must run
 * on the main thread. Type 9 instead blocks in a polling loop, and type 10 does database and file
 * work.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.File_Explorer_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Knox_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

public final class UiTask implements Runnable {
    /**
     * Selects which case run() executes and stays fixed for the task's lifetime.
     */
    public final int type;
    /**
     * Object the chosen case casts and acts on; its required class depends on type, and for type 7
     * it must be a WeakReference to a Context.
     */
    public final Object target;
    public UiTask(Object target, int type){
        this.type = type;
        this.target = target;
    }
    @Override
    public final void run() {
        switch(type){
            case 0:{
                // Target must be the file explorer activity, whose root items are reloaded.
                File_Explorer_Activity updateUiTask = (File_Explorer_Activity) target;
                int i = File_Explorer_Activity.wakeUpFlagKey;
                updateUiTask.loadRootItems();
                return;
            }
            case 1:{
                // The KNOX init label gets the firewall-initialization text from resources.
                Knox_Activity knoxInitCallback = (Knox_Activity) target;
                ((TextView) knoxInitCallback.findViewById(R.id.KNOXInitText)).setText(knoxInitCallback.getString(R.string.knoxFirewallInitialization));
                return;
            }
            case 2:{
                Login_Screen_Activity login_screen_activity = (Login_Screen_Activity) target;
                // Dismisses the login progress dialog if one exists, then clears the field even
                // when it was already null, so later code sees no dialog held.
                Dialog dialog = login_screen_activity.progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                login_screen_activity.progressDialog = null;
                return;
            }
            case 3:{
                // The wrapped object must be a Runnable, and it runs synchronously on the calling
                // thread.
                SingleUseValue intentWrapper = (SingleUseValue) target;
                String str = Main_Activity.currentMenuId;
                ((Runnable) intentWrapper.object).run();
                return;
            }
            case 4:{
                // Switches the lock fragment to its not-connected view.
                BtLockFragment responseTimer = (BtLockFragment) target;
                int i2 = BtLockFragment.DEFAULT_STATE;
                responseTimer.showNotConnectedView();
                return;
            }
            case 5:{
                HistoryCleanupTask historyCleanupTask = (HistoryCleanupTask) target;
                // Goes through the cleanup task to reach its fragment, then rebuilds that
                // fragment's views.
                DriverCardFragment driverCardFragment = historyCleanupTask.fragment;
                int i3 = DriverCardFragment.INITIAL_STATE;
                driverCardFragment.setupViews();
                return;
            }
            case 6:{
                MessageDeleter translationCallback = (MessageDeleter) target;
                // The model serves both as the LoaderManager owner and as the callbacks, and
                // restarting loader 0 with no arguments discards the old loader so data loads
                // afresh.
                androidx.loader.app.LoaderManager.getInstance(translationCallback.model).restartLoader(0, null, translationCallback.model);
                return;
            }
            case 7:{
                // The reference may already be cleared after the Context was collected, in which
                // case nothing is shown.
                Context context = (Context) ((WeakReference) target).get();
                if (context != null) {
                    DialogHelper dialogHelper = new DialogHelper();
                    // One listener instance fills all three click slots and is tied to this helper
                    // and the update APK path.
                    LoginRequestBuilder.ForceUpdateClickListener forceUpdateClickListener = new LoginRequestBuilder.ForceUpdateClickListener(dialogHelper, LoginRequestBuilder.getUpdateApkPath());
                    dialogHelper.showCustomDialog(context, context.getString(R.string.updateRequired), context.getString(R.string.installationObligatoryMessage), 3, false, false, context.getString(R.string.btnCONTINUE_upperCase), null, forceUpdateClickListener, forceUpdateClickListener, forceUpdateClickListener);
                    // The dialog is requested first and then registered as dialog type 1 through a
                    // post to the main looper.
                    new Handler(Looper.getMainLooper()).post(new ShowDialogRunnable(dialogHelper, 1));
                }
                return;
            }
            case 8:{
                ((TextInputEditText) target).requestFocus();
                return;
            }
            case 9:{
                // Waits up to 5 seconds for a response, then reports a timeout.
                BluetoothConnection bluetoothConnection = (BluetoothConnection) target;
                // send() reset closed before writing, so an answer read before this wait begins
                // still ends it. The loop also stops if the executor terminates.
                long currentTimeMillis = System.currentTimeMillis();
                // Polling every 20 ms, a silent device takes about 250 checks before the elapsed
                // time passes 5000 ms.
                while (!bluetoothConnection.closed.get() && !bluetoothConnection.executor.isTerminated()) {
                    try {
                        // The test is strictly greater than 5000, so at exactly 5000 ms elapsed
                        // the loop sleeps once more.
                        if (System.currentTimeMillis() - currentTimeMillis > 5000) {
                            bluetoothConnection.closed.set(true);
                            Object listener = bluetoothConnection.listener;
                            if (listener != null) {
                                // The listener must be a ResponseHandler, because any other
                                // listener throws here.
                                ResponseHandler responseHandler = (ResponseHandler) listener;
                                BtLockFragment responseTimer2 = responseHandler.fragment;
                                int i4 = BtLockFragment.DEFAULT_STATE;
                                // Hides the fragment's progress indicator and logs the timeout,
                                // then shows a dialog offering only a close button if the fragment
                                // still has a Context.
                                responseTimer2.dismissProgress();
                                LogFiles.logMessage("(BT onRX_Timeout)", null);
                                Context context2 = responseHandler.fragment.getContext();
                                // A fragment not attached to a host returns null here, so only the
                                // log entry is made.
                                if (context2 != null) {
                                    DialogHelper dialogHelper2 = new DialogHelper();
                                    dialogHelper2.showCustomDialog(context2, null, context2.getString(R.string.readingLockResponseTimeout) + "\n" + context2.getString(R.string.repeatAction), 3, true, false, null, context2.getString(R.string.btnCLOSE_upperCase), null, null, null);
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        // Sleeping between checks keeps the wait from spinning the CPU.
                        Thread.sleep(20);
                    } catch (InterruptedException unused) {
                        // An interrupt ends the wait quietly, without setting closed or notifying
                        // the listener.
                        return;
                    }
                }
                return;
            }
            case 10:{
                // Removes orders with exe_status 3 beyond the 50 most recent, together with their files.
                OrdersHelper ordersHelper = (OrdersHelper) target;
                String str2 = OrdersHelper.inMediaDir;
                ordersHelper.getClass();
                SQLiteDatabase sQLiteDatabase = DatabaseHelper.InstanceHolder.instance.getDatabase();
                // Without a database the run is only logged, and no files or rows are deleted.
                if (sQLiteDatabase == null) {
                    LogFiles.logMessage("(deleteOldOrdersAndCleanup) Database.getInstance().getDatabase() == null", null);
                    return;
                }
                ArrayList arrayList = null;
                ArrayList arrayList2 = null;
                // Rows are sorted newest first and the first 50 are skipped; SQLite accepts OFFSET
                // only after a LIMIT, hence the large limit, so with 70 matching rows the 20
                // oldest come back.
                try (Cursor rawQuery = sQLiteDatabase.rawQuery("SELECT order_id FROM ordersV2 WHERE exe_status=3 ORDER BY action_timestamp DESC LIMIT 99999 OFFSET 50", null)) {
                    if (rawQuery != null) {
                        if (rawQuery.moveToFirst()) {
                            // The lists are created only when rows exist, and each id adds one "?"
                            // placeholder so both lists keep the same length.
                            if (rawQuery.getCount() != 0) {
                                arrayList2 = new ArrayList();
                                arrayList = new ArrayList();
                                while (!rawQuery.isAfterLast()) {
                                    arrayList2.add(rawQuery.getString(rawQuery.getColumnIndex("order_id")));
                                    arrayList.add("?");
                                    rawQuery.moveToNext();
                                }
                            }
                        }
                    }
                } catch (SQLiteException | NullPointerException | IllegalStateException th) {
                    LogFiles.logMessage("(deleteOldOrdersAndCleanup) ", th);
                }
                if (!(arrayList2 == null || arrayList2.size() == 0 || arrayList == null)) {
                    Iterator it = arrayList2.iterator();
                    while (it.hasNext()) {
                        // For each id, the order's media folder under the inbox path and its JSON
                        // data file are deleted before any database rows.
                        String str3 = (String) it.next();
                        ConfigStore fileUtils = ConfigStore.InstanceHolder.INSTANCE;
                        fileUtils.deleteRecursively(OrdersHelper.getInMediaPath().concat(AtraxKT.pathSeparator).concat(str3));
                        fileUtils._deleteFile(ordersHelper.getOrdersDataPath().concat(str3).concat(".json"));
                    }
                    // With three ids this builds " in (?,?,?)" and binds the ids in the same
                    // order, so no id text enters the SQL string.
                    String str4 = " in (" + TextUtils.join(",", arrayList) + ")";
                    String[] strArr = (String[]) arrayList2.toArray(new String[0]);
                    // The same clause and arguments remove matching rows from both the orders
                    // table and the order-files table.
                    sQLiteDatabase.delete("ordersV2", "order_id" + str4, strArr);
                    sQLiteDatabase.delete("ordersFilesV2", "order_id" + str4, strArr);
                    return;
                }
                return;
            }
            case 11:{
                // Target must be a Context here, and a fresh WhoWeAreLoader is created on every
                // run.
                Context context3 = (Context) target;
                String str5 = SosSmsSender.smsSentAction;
                new WhoWeAreLoader().loadWhoWeAre(context3, AtraxKT.serverConfig);
                return;
            }
            // Every type outside 0 to 11 lands here, so target must then be a FeedbackPlayer,
            // called with 1, a null second argument and two zeros.
            default:{
                ((FeedbackPlayer) target).playFeedback(1, null, 0, 0);
            }
        }
    }
}
