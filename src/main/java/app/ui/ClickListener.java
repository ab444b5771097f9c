/*
 * Routes every click through one listener whose integer type picks one of seven handlers, and
 * holds that handler's three collaborators in untyped fields that each case casts to its own
 * types. Depending on the type, a click deletes the selected or long-clicked files, checks login
 * input and starts the login task, saves the APN and server settings, adds a Wi-Fi network from a
 * dialog's input, asks whether to close the app, checks order groups, or sends a value typed into
 * a dialog on a background thread. Most handlers that own a dialog dismiss it themselves.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.File_Explorer_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;
import pl.renrovel.jatrax_kt_mobile.adapters.File_Explorer_adapter;
import pl.renrovel.jatrax_kt_mobile.helpers.ui.ClearableEditText;

public final class ClickListener implements View.OnClickListener {
    // Selects which of the click handlers below this listener runs.
    public final int type;

    /**
     * The three slots hold different types in each case, so a listener built with objects that do
     * not match its type fails with a ClassCastException only when it is clicked.
     */
    public final Object context;
    public final Object target;
    public final Object widget;

    /**
     * Arguments come in the order context, widget, target, which is not the field order. Types 0
     * to 4 and 6 pick a case; any other value runs the default case.
     */
    public ClickListener(Object context, Object widget, Object target, int type) {
        this.type = type;
        this.context = context;
        this.widget = widget;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(final View view) {
        // Every case ends with return, so no case falls through to the next one.
        switch (this.type) {
            case 0: {
                File_Explorer_Activity.ItemLongClickListener itemListener = (File_Explorer_Activity.ItemLongClickListener) this.context;
                DialogHelper dialogHelper = (DialogHelper) this.widget;
                File_Explorer_adapter.FileItem fileItem = (File_Explorer_adapter.FileItem) this.target;
                // The dialog is dismissed before the list is read, so it closes even when the
                // adapter has no list and nothing is deleted.
                dialogHelper.dismiss();
                List<File_Explorer_adapter.FileItem> currentFileList = itemListener.owner.adapter.items;
                if (currentFileList != null) {
                    List<File_Explorer_adapter.FileItem> listToShowInDialog = new ArrayList<>();
                    for (File_Explorer_adapter.FileItem item : currentFileList) {
                        if (item.selected) {
                            listToShowInDialog.add(item);
                        }
                    }
                    // If nothing is selected, only the long-clicked item is deleted. With three
                    // items and none selected, that item alone is deleted; with two selected,
                    // those two are deleted and the long-clicked item is left alone unless it is
                    // one of them.
                    if (listToShowInDialog.isEmpty()) {
                        listToShowInDialog.add(fileItem);
                    }
                    // The task gets both the whole adapter list and the items to delete.
                    itemListener.owner.new DeleteFilesTask(currentFileList, listToShowInDialog).execute(new Void[0]);
                }
                return;
            }
            case 1: {
                Login_Screen_Activity activity = (Login_Screen_Activity) this.context;
                ClearableEditText login = (ClearableEditText) this.widget;
                ClearableEditText pass = (ClearableEditText) this.target;
                String[] permissions = Login_Screen_Activity.cachedArgs;
                // On a device that is not Xiaomi, the popup check never runs. On a Xiaomi device,
                // the whole login step is skipped when ensureBackgroundPopupsAllowed returns
                // false.
                if (!XiaomiPermissionChecker.isXiaomiDevice() || new XiaomiPermissionChecker(activity).ensureBackgroundPopupsAllowed(activity)) {
                    // Errors from an earlier attempt are cleared so that only the checks below can
                    // set them again.
                    login.setError(null);
                    pass.setError(null);
                    String loginPass = login.getText().toString();
                    String passPass = pass.getText().toString();
                    int minLoginLength = activity.getResources().getInteger(R.integer.login_minLength);
                    boolean inputValid;
                    boolean loginPassed = true;
                    // With a minimum length of 4, the login "abc" fails and "abcd" passes.
                    if (loginPass == null || loginPass.isEmpty() || loginPass.length() < minLoginLength) {
                        loginPassed = false;
                    }
                    // The password is checked only after the login passes, so at most one field
                    // shows an error and takes focus at a time.
                    if (!loginPassed) {
                        login.requestFocus();
                        login.setError(String.format(activity.getString(R.string.loginPassLength), String.valueOf(activity.getResources().getInteger(R.integer.login_minLength))));
                        inputValid = false;
                    } else {
                        int minPassLength = activity.getResources().getInteger(R.integer.pass_minLength);
                        if (!(passPass == null || passPass.isEmpty() || passPass.length() < minPassLength)) {
                            inputValid = true;
                        } else {
                            pass.requestFocus();
                            pass.setError(String.format(activity.getString(R.string.loginPassLength2), String.valueOf(activity.getResources().getInteger(R.integer.pass_minLength))));
                            inputValid = false;
                        }
                    }
                    if (inputValid) {
                        // A new ServerConfig is built from the global config, and the current
                        // login step decides which driver slot it fills.
                        ServerConfig serverConfig = new ServerConfig(AtraxKT.serverConfig, SessionProvider.getDefaultLanguage());
                        serverConfig.activeDriver = activity.currentStep;
                        // The stored settings of this login (hashes, RODO flag, language) are loaded
                        // before the credentials are set, even when the check below rejects them.
                        activity.configStore.loadSettings(activity, login.getText().toString(), serverConfig.getStandbyDriver());
                        serverConfig.getStandbyDriver().login = login.getText().toString();
                        serverConfig.getStandbyDriver().pass = pass.getText().toString();
                        // On any step other than 0, a login and password equal to driver1's stored
                        // pair bring up the already-logged-in dialog instead of the login task.
                        if (activity.currentStep != 0 && AtraxKT.serverConfig.driver1.login.equals(login.getText().toString()) && AtraxKT.serverConfig.driver1.pass.equals(pass.getText().toString())) {
                            new DialogHelper().showActivityDialog(activity, activity.getString(R.string.driver_already_logged_in), 3, true, false, null, activity.getString(R.string.btnCLOSE_upperCase), null, null, null);
                        } else {
                            StringBuilder builder = new StringBuilder().append(LogFiles.internalDir);
                            String baseDir = AtraxKT.pathSeparator;
                            // With "/" as separator and the login "abc", this gives internalDir +
                            // "/usr_data/abc/", and the queue path below is that string plus
                            // "queue".
                            String baseUserDirPath = builder.append(baseDir).append("usr_data").append(baseDir).append(serverConfig.getStandbyDriver().login).append(baseDir).toString();
                            String queuePath = StringUtils.concat(baseUserDirPath, "queue");
                            File[] fileArray = new File(queuePath).listFiles();
                            // Temp files are deleted only when the queue folder is empty or cannot
                            // be listed, since listFiles returns null for a path that is not a
                            // directory.
                            if (fileArray == null || fileArray.length == 0) {
                                ConfigStore fUtils = activity.connection;
                                String tempPath = baseUserDirPath + "temp";
                                if (tempPath != null && !tempPath.isEmpty()) {
                                    File[] tempFiles = new File(tempPath).listFiles();
                                    if (tempFiles != null) {
                                        for (File file : tempFiles) {
                                            fUtils._deleteFile(file);
                                        }
                                    }
                                }
                            }
                            // firstRun is set to true and its value is passed to the login task.
                            activity.firstRun = true;
                            activity.new LoginPacketTask(activity.firstRun).execute(new ServerConfig[]{serverConfig});
                        }
                    }
                }
                return;
            }
            case 2: {
                Login_Screen_Activity activity = (Login_Screen_Activity) this.context;
                MaterialCheckBox privateApnBox = (MaterialCheckBox) this.widget;
                MaterialCheckBox serverBox = (MaterialCheckBox) this.target;
                String[] permissions = Login_Screen_Activity.cachedArgs;
                // The checked state of the APN box goes into the global config. The server is
                // chosen with the negated state of the second box, and both are saved before
                // firstRun is looked at.
                AtraxKT.serverConfig.privateAPN = privateApnBox.isChecked();
                ConfigHandler.selectServer(!serverBox.isChecked());
                AtraxKT.serverConfig.saveGlobalConfig(activity);
                // firstRun is only ever set to true here, never reset to false.
                if (AtraxKT.serverConfig.privateAPN) {
                    activity.firstRun = true;
                }
                return;
            }
            case 3: {
                WifiListFragment wifiListFragment = (WifiListFragment) this.context;
                WifiNetworkInfo network = (WifiNetworkInfo) this.target;
                DialogHelper dialogToDismiss = (DialogHelper) this.widget;
                int fragmentConstant = WifiListFragment.zeroValue;
                // The password is read from the field with id input in the clicked view's root,
                // which is the dialog's own layout.
                String password = ((TextInputEditText) view.getRootView().findViewById(R.id.input)).getText().toString();
                try {
                    // An empty password adds no network, but the finally block still closes the
                    // dialog.
                    if (!password.isEmpty()) {
                        wifiListFragment.addNetworkIfMissing(network.getNetworkName(), password);
                    }
                } finally {
                    // The dialog closes even when the password is empty or addNetworkIfMissing throws.
                    dialogToDismiss.dismiss();
                }
                return;
            }
            case 4: {
                AuthDialog authDialog = (AuthDialog) this.context;
                DialogHelper closeDialog = (DialogHelper) this.widget;
                AuthDialog.ClickCallback callback = (AuthDialog.ClickCallback) this.target;
                // The current dialog closes first, then a yes/no dialog asks about closing the
                // app. Its buttons go to a DialogButtonListener of type 8 that carries the
                // original callback.
                closeDialog.dismiss();
                DialogHelper helper = new DialogHelper();
                Context dialogContext = authDialog.context;
                helper.showCustomDialog(dialogContext, null, dialogContext.getString(R.string.closeAppQueueQuestion), 1, true, false, authDialog.context.getString(R.string.btnYES_upperCase), authDialog.context.getString(R.string.btnNO_upperCase), new DialogButtonListener(helper, callback, 8), null, null);
                return;
            }
            case 6: {
                OrdersHelper ordersHelper = (OrdersHelper) this.context;
                OrdersHelper.GroupActionCallback groupCallback = (OrdersHelper.GroupActionCallback) this.widget;
                androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) this.target;
                String mediaDir = OrdersHelper.inMediaDir;
                // The dialog stays open when there is no callback or when validation of groupMap
                // fails, so the user can correct the groups.
                if (groupCallback != null && groupCallback.validateGroups(ordersHelper.groupMap)) {
                    dialog.dismiss();
                }
                return;
            }
            default: {
                // Any type other than 0 to 4 and 6, including 5, ends up in this case.
                MapNavigator holder = (MapNavigator) this.context;
                DialogHelper dialogHelper = (DialogHelper) this.widget;
                JsonHelper app = (JsonHelper) this.target;
                dialogHelper.dismiss();
                // The input is read after dismiss, from the root of the clicked view.
                String value = ((TextInputEditText) view.getRootView().findViewById(R.id.input)).getText().toString();
                // An empty value sends nothing and shows an invalid-value dialog instead.
                if (value.isEmpty()) {
                    DialogHelper notValidValueDialog = new DialogHelper();
                    Context dialogContext = holder.activity;
                    notValidValueDialog.showCustomDialog(dialogContext, null, dialogContext.getString(R.string.invalid_value), 3, true, false, null, holder.activity.getString(R.string.btnCLOSE_upperCase), null, null, null);
                } else {
                    // The send runs on a new plain thread and not on the UI thread, and nothing
                    // here waits for it to finish.
                    new Thread(new SentTollStatusTask(holder, value, app)).start();
                }
                return;
            }
        }
    }

    /**
     * Same as calling the general constructor with (wifiListFragment, dialogHelper, network, 3).
     * It fixes the Wi-Fi case so that callers cannot swap the slots.
     */
    public ClickListener(WifiListFragment wifiListFragment, WifiNetworkInfo network, DialogHelper dialogHelper) {
        this.type = 3;
        this.context = wifiListFragment;
        this.target = network;
        this.widget = dialogHelper;
    }
}
