package pl.renrovel.jatrax_kt_mobile.activities;

import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import com.google.android.material.navigation.NavigationView;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import app.ui.ActivityHost;
import app.ui.ActivityHolder;
import app.ui.BroadcastRegistry;
import app.ui.DialogBuilder;
import app.ui.DriverAccount;
import app.ui.FileQueue;
import app.ui.FileTypes;
import app.ui.ConfigStore;
import app.ui.JsonHelper;
import app.ui.KnoxPolicyManager;
import app.ui.Logger;
import app.ui.MenuClickListener;
import app.ui.NotificationHelper;
import app.ui.PermissionSettings;
import app.ui.SessionFactory;
import app.ui.SessionState;
import app.ui.WidgetNotifier;
import java.util.Objects;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class Main_Activity extends BaseClass implements ActivityHost {
    public JsonHelper logger;
    public FileQueue appModeHolder;
    public MainActivityTask backgroundTask;
    /**
     * Joined with no separator, so receivers must register the exact combined string.
     */
    public static final String usbAttachAction = "pl.renrovel.atrax_kt_mobile".concat("KT4_ACTION_USB_DEVICE_ATTACHED");
    /**
     * Volatile so a write from another thread is seen by isKioskActive.
     */
    public volatile boolean finishRequested = false;
    public String cardFilePrefix;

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

    @Override
    public final void onResume() {
        super.onResume();
        int bTOS;
        SessionState sessionState = AtraxKT.sessionState;
        Objects.requireNonNull(logger);
        if (KnoxPolicyManager.knoxSdkAvailable && AtraxKT.knoxActive) {
            EnterpriseDeviceManager mainEDM = EnterpriseDeviceManager.getInstance(this);
            mainEDM.getRestrictionPolicy();
            CustomDeviceManager customDeviceManager = CustomDeviceManager.getInstance();
            SystemManager systemManager = customDeviceManager.getSystemManager();
            customDeviceManager.getSettingsManager();
            mainEDM.getApplicationPolicy();
            mainEDM.getPhoneRestrictionPolicy();
            try {
                bTOS = systemManager.getScreenTimeout();
            } catch (
                    SecurityException | UnsupportedOperationException exc) {
                // Used when Knox refuses or lacks the call, giving the same 60000 ms default as
                // the non-Knox path.
                bTOS = 60;
                exc.toString();
            }
            // Knox reports the timeout in seconds, so it is scaled to milliseconds to match the
            // other branch; the fallback 60 becomes 60000.
            bTOS = (int) (bTOS * 1000L);
        } else {
            // Default kept if SCREEN_OFF_TIMEOUT is missing; that setting is already in
            // milliseconds.
            bTOS = 60000;
            try {
                bTOS = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            } catch (Settings.SettingNotFoundException e) {
            }
        }
        // Stores the system timeout read before setScreenTimeout below replaces it.
        sessionState.backlightTimeSystemBackup = bTOS;
        JsonHelper logger = this.logger;
        int offset = sessionState.getStandbyDriver().backlightTimeOffset;
        Objects.requireNonNull(logger);
        int[] backlightTimes = FileTypes.backlightTimes;
        // An offset at or past the end of backlightTimes falls back to 60000 ms.
        logger.setScreenTimeout(this, (offset < backlightTimes.length ? backlightTimes[offset] : 60000));
        final Intent startingIntent = getIntent();
        if(startingIntent != null) {
            final String MESSAGES = "MENU_ID_MESSAGES";
            final String ORDERS = "MENU_ID_ORDERS";
            // Only one extra is handled per resume, and messages win over orders.
            if (startingIntent.hasExtra(MESSAGES)) {
                // Removed before showing so a later resume with the same intent does not open it
                // again.
                startingIntent.removeExtra(MESSAGES);
                showMessage(MESSAGES);
            } else if (startingIntent.hasExtra(ORDERS)) {
                startingIntent.removeExtra(ORDERS);
                showMessage(ORDERS);
            }

            // The USB attach intent is re-sent under the app's own action so receivers get the
            // same "device" extra.
            if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(startingIntent.getAction())) {
                final Parcelable usbDevice = startingIntent.getParcelableExtra("device");
                final Intent intentToSend = new Intent(usbAttachAction);
                intentToSend.putExtra("device", usbDevice);
                sendBroadcast(intentToSend);
            }
        }
    }

    @Override
    public final void addItem(String uuid, final ActivityHolder.ItemCallback callback) {
        String filepath = null;
        if (uuid != null && !uuid.isEmpty()) {
            String dialogTag = DialogBuilder.TAG;
            if(!uuid.isEmpty()) {
                // Path is internalDir + apiClient + "temp" + apiClient; the fixed name
                // routeFile.sgc means each call overwrites the previous file.
                String dir = (Logger.internalDir.concat(AtraxKT.apiClient)).concat("temp").concat(AtraxKT.apiClient);
                ConfigStore.InstanceHolder.INSTANCE.ensureDirExists(dir);
                String filePath = (dir.concat("routeFile")).concat(".sgc");
                // The file is opened only if the save succeeded.
                if (ConfigStore.InstanceHolder.INSTANCE.saveTextFile(filePath, uuid)) {
                    filepath = filePath;
                }
            }
            if (filepath != null) {
                this.openRouteFile(filepath, ".sgc", 1);
            }
        } else {
                new ActivityHolder(this).notifyItem(callback, null);
        }
    }

    public final void updateDrawerHeader(String driverName, DriverAccount driver) {
        NavigationView navigationView = this.findViewById(R.id.navigation_view);
        AppCompatTextView driverNameView = navigationView.findViewById(R.id.driverName);
        driverNameView.setText(driverName);
        AppCompatTextView driverCarPlateView = navigationView.findViewById(R.id.driverCarPlateNo);
        // An empty plate number hides its view instead of showing a blank line.
        if (driver.carPlateNo.isEmpty()) {
            driverCarPlateView.setVisibility(View.GONE);
        } else {
            driverCarPlateView.setVisibility(View.VISIBLE);
            driverCarPlateView.setText(driver.carPlateNo);
        }
        TextView profileIconTextView = navigationView.findViewById(R.id.profile_icon_text);
        String fn = "";
        // Initials come from the first letter of each name, so "Ab" and "Cd" give "AC"; an empty
        // name simply adds no letter.
        if (driver.firstName.length() > 0) fn = driver.firstName.substring(0, 1);
        if (driver.lastName.length() > 0) fn = fn.concat(driver.lastName.substring(0, 1));
        profileIconTextView.setText(fn);
        View backButton = findViewById(R.id.btnDrawerLogout);
        backButton.setOnClickListener(new MenuClickListener(this, 0));
    }

    public final void finishTasksThenExit() {
        String code = null;
        // Server time is converted from milliseconds to seconds before the removal is queued.
        this.appModeHolder.enqueueRemoval(AtraxKT.sessionState, this.logger.toServerTime(System.currentTimeMillis()) / 1000L, true);
        // With work still pending, a progress dialog is shown and MainActivityTask runs again
        // after 5 s; otherwise logout is immediate.
        if (this.logger.hasPendingWork(this, code)) {
            showProgressSafely(getString(R.string.finishing_tasks));
            new Handler().postDelayed(new MainActivityTask(this, 0), 5000L);
        } else {
            logOutAndFinish();
        }
    }

    public final void sendDddStatus(Main_Activity.dddMSG status, String msg){
        // Paired states share one key: reader connect and disconnect set "dddReaderConnected", and
        // read start and stop set "dddReadStart", to true or false.
        Intent ddd_msg = new Intent("ACTION_DDD_FILES");
        switch (status){
            case dddReaderConn: ddd_msg.putExtra("dddReaderConnected", true);
                break;
            case dddReaderDisc: ddd_msg.putExtra("dddReaderConnected", false);
                break;
            case dddConnecting: ddd_msg.putExtra("dddConnecting", true);
                break;
            case dddReadStart: ddd_msg.putExtra("dddReadStart", true);
                break;
            case dddReadStop: ddd_msg.putExtra("dddReadStart", false);
                break;
            case dddFinishing: ddd_msg.putExtra("dddFinishing", msg);
                break;
            case dddRFinish: ddd_msg.putExtra("dddRFinish", msg);
                break;
            case dddProgress: ddd_msg.putExtra("dddProgress", msg);
                break;
            case dddError: ddd_msg.putExtra("dddError", msg);
                break;
        }
        BroadcastRegistry.getInstance(this).sendIntent(ddd_msg);
    }

    public final void handleMessageIntent(Intent intent) {
        if (intent == null) return;
        // Only chat-type notifications open the message card.
        if (intent.hasExtra(NotificationHelper.extraNotificationId)
                && "messageChat".equals(intent.getStringExtra("messageType"))) {
            WidgetNotifier.openFromNotification(this, R.id.widget_messageNotifyCard);
        }
    }

    /**
     * Builds a new DriverAccount; the standby driver's own permissions are only read.
     */
    public final DriverAccount buildMenuPermissions(SessionState sessionState) {
        DriverAccount driver = new DriverAccount(SessionFactory.createSession());
        PermissionSettings ps = sessionState.getStandbyDriver().permissions;
        // Basic menu mode forces the driver card on and most features off, copying only statuses
        // and messages.
        if (!sessionState.getStandbyDriver().advancedMenuMode) {
            driver.permissions.drivercardEnabled = true;
            driver.permissions.statusesEnabled = ps.statusesEnabled;
            driver.permissions.sygicMapsEnabled = false;
            driver.permissions.messagesEnabled = ps.messagesEnabled;
            driver.permissions.messagesRecipientEnabled = ps.messagesRecipientEnabled;
            driver.permissions.ordersEnabled = false;
            driver.permissions.documentsEnabled = false;
            driver.permissions.tempsPreviewEnabled = false;
            driver.permissions.dddFilesEnabled = false;
            driver.permissions.settingsEnabled = true;
            driver.permissions.aboutEnabled = true;
            driver.permissions.acceptanceReport=false;
            driver.permissions.sosWidget = false;
            driver.permissions.trailerLock = false;
            driver.permissions.showETollSent = false;
            driver.permissions.chatTranslation = false;
        } else {
            driver.permissions.drivercardEnabled = ps.drivercardEnabled;
            driver.permissions.statusesEnabled = ps.statusesEnabled;
            driver.permissions.sygicMapsEnabled = ps.sygicMapsEnabled;
            driver.permissions.messagesEnabled = ps.messagesEnabled;
            driver.permissions.messagesRecipientEnabled = ps.messagesRecipientEnabled;
            driver.permissions.ordersEnabled = ps.ordersEnabled;
            driver.permissions.documentsEnabled = ps.documentsEnabled;
            driver.permissions.tempsPreviewEnabled = ps.tempsPreviewEnabled;
            driver.permissions.dddFilesEnabled = ps.dddFilesEnabled;
            // Settings and about are enabled in both modes.
            driver.permissions.settingsEnabled = true;
            driver.permissions.aboutEnabled = true;
            driver.permissions.acceptanceReport = ps.acceptanceReport;
            driver.permissions.sosWidget = ps.sosWidget;
            driver.permissions.trailerLock = ps.trailerLock;
            driver.permissions.showETollSent = ps.showETollSent;
            driver.permissions.chatTranslation = ps.chatTranslation;
        }
        return driver;
    }

    @Override
    public final void removeShortcut(String label) {
        showMessage(label);
    }

    @Override
    public final boolean isKioskActive() {
        return finishRequested;
    }
}
