package pl.renrovel.jatrax_kt_mobile.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ui.RunnablesChannelListener;
import app.ui.Settings_Interface;
import app.ui.XiaomiPermissionChecker;
import app.ui.DriverCardController;
import app.ui.AppSettings;
import app.ui.ListItem;
import app.ui.ToastFactory;
import app.ui.LocationTracker;
import app.ui.BottomNavigationBar;
import app.ui.MessageQueue;
import app.ui.MessageStorage;
import app.ui.FragmentCallback;
import app.ui.SmartCardReader;
import app.ui.DialogHelper;
import app.ui.DelayedClickListener;
import app.ui.DialogClickListener;
import app.ui.MenuClickListener;
import app.ui.MenuItemClickListener;
import app.ui.WifiToggleListener;
import app.ui.NavigationClickListener;
import app.ui.AppHelper;
import app.ui.DriverCard;
import app.ui.AtraxNotifications;
import app.ui.AppContext;
import app.ui.MainServiceConnection;
import app.ui.ActivityActionTask;
import app.ui.StatusStore;
import app.ui.SettingsHost;
import app.ui.ProtocolHandler;
import app.ui.CardStatus;
import app.ui.BroadcastRegistry;
import app.ui.DialogActionListener;
import app.ui.MessageChannelListener;
import app.ui.GlobalLayoutListener;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * Main screen after login. It builds the toolbar, drawer, bottom navigation and driver spinner,
 * starts and binds Foreground_Service, opens the USB card reader, and registers the broadcast
 * receivers.
 */
public class Main_Activity extends BaseClass
        implements Settings_Interface {

    public DrawerLayout drawerLayout;
    public Toolbar toolbar;
    public AppCompatImageView menuButton;
    public AppHelper logger;
    public BottomNavigationBar bottomNavigation;
    public String cardFilePrefix;
    public volatile int navigationState;
    public ListView listView;
    /**
     * The parts are joined with no separator, giving
     * "pl.renrovel.atrax_kt_mobileKT4_ACTION_USB_DEVICE_ATTACHED".
     */
    public static final String usbAttachedAction = "pl.renrovel.atrax_kt_mobile"
            .concat("KT4_ACTION_USB_DEVICE_ATTACHED");
    public ListItem deviceManager;
    public CardStatus cardStatusInfo;
    public List<FragmentCallback> pendingMessages;
    public SmartCardReader cardReader;
    public DriverCard dialogHelper;
    /**
     * A new value for every activity instance, used as a private broadcast action for USB
     * permission results.
     */
    public final String sessionId = UUID.randomUUID().toString();
    public volatile boolean finishRequested;
    public ProtocolHandler pollRunnable;
    public final Handler uiHandler = new Handler();

    public boolean autoSave;
    public MessageQueue appModeHolder;
    public boolean receiversRegistered;
    public MainActivityTask backgroundTask;
    public MainServiceConnection serviceConnection = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Full setup runs only for intents carrying the "fromInternal" extra. A null intent takes
        // the else branch, which clears mainActivityActive and finishes.
        Intent intent = getIntent();
        if (intent != null) {
            intent.hasExtra(AtraxNotifications.extraNotificationId);
            if (intent.hasExtra("fromInternal")) {
                appModeHolder = MessageQueue.Holder.INSTANCE;
                // Runs ahead of super.onCreate and setContentView, so the flags are in place
                // before the layout is inflated.
                setKioskFlags(false, false);
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_main);
                toolbar = findViewById(R.id.toolbar);
                // restore screen brightness
                logger.applySavedBrightness(this);
                // default fragment "dashboard"
                cardFilePrefix = "MENU_ID_DASHBOARD";
                // toolbar setup
                setupToolbar(toolbar);
                // GPS test
                if (AtraxKT.session.getStandbyDriver().permissions.locationEnabled && LocationTracker.hasGpsFeature(this)) {
                    if (!LocationTracker.isGpsEnabled(this)) {
                        //GPS is disabled but this device/user needs it

                        final DialogHelper dialogHelperExt = new DialogHelper();

                        final ActivityActionTask activityActionTask = new ActivityActionTask(this, dialogHelperExt, 3);
                        dialogHelperExt.showActivityDialog(this,
                                                           getString(R.string.gps_disabled_enable),
                                                           1,
                                                           true,
                                                           false,
                                                           getString(R.string.btnYES_upperCase),
                                                           getString(R.string.btnNO_upperCase),
                                                           new DialogActionListener(this, dialogHelperExt, 1),
                                                           new DelayedClickListener(activityActionTask, 0),
                                                           new DelayedClickListener(activityActionTask, 1));
                    } else
                        //GPS is enabled so start tracking
                        checkPlayServices();
                }
                //XIAOMI device?
                if (XiaomiPermissionChecker.isXiaomiDevice()) {
                    //yes it is XIAOMI device so check permission. If not enabled, then request it to open the proper activity.
                    XiaomiPermissionChecker xChecker = new XiaomiPermissionChecker(this);
                    xChecker.requestPermission(this);
                }
                // update connection status
                updateConnectionStatus(AtraxKT.session.online.get());
                // start service
                final Intent start_intent = new Intent(getBaseContext(), Foreground_Service.class);
                start_intent.putExtra("login",AtraxKT.session.getStandbyDriver().login);
                // startService keeps the service running on its own, and binding afterwards with
                // BIND_AUTO_CREATE gives this activity a connection to that same service.
                startService(start_intent);
                serviceConnection = new MainServiceConnection(this);
                bindService(new Intent(getBaseContext(), Foreground_Service.class),
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
                // The broadcast action is this instance's random sessionId, the same action the
                // receiver filter below listens for, so the USB permission reply reaches only this
                // activity instance. That filter is registered only when dddFilesEnabled is set.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(sessionId), 0);
                // USB connection
                cardReader = new SmartCardReader(this, (UsbManager) getSystemService(USB_SERVICE), permissionIntent);
                cardReader.connect();
                // Holds whether the reader reported a connection right after connect(), not
                // whether finishing was asked for.
                finishRequested = cardReader.readerConnected;
                // notification button
                View notificationsBtn = toolbar.findViewById(R.id.notification_button);
                // The button is hidden only when both messages and orders are disabled. Either one
                // being enabled shows it.
                if(!AtraxKT.session.getStandbyDriver().permissions.messagesEnabled &&
                   !AtraxKT.session.getStandbyDriver().permissions.ordersEnabled ) {
                    notificationsBtn.setVisibility(View.GONE);
                } else {
                    notificationsBtn.setVisibility(View.VISIBLE);
                    notificationsBtn.setOnClickListener(new MenuClickListener(this, 1));
                }
                // driver(s) spinner
                List<ListItem> driversList = new ArrayList<>();
                int driversLoggedIn = AtraxKT.session.driversLoggedIn;
                AppSettings mainUser = AtraxKT.session.getStandbyDriver();
                String activeDriverName = mainUser.firstName + " " + mainUser.lastName;
                updateDrawerHeader(activeDriverName, mainUser);
                deviceManager = new ListItem(0, activeDriverName);
                driversList.add(deviceManager);
                AppCompatImageView spinnerImage = toolbar.findViewById(R.id.driverDropDownArrow);
                // load second driver settings
                if (driversLoggedIn > 1) {
                    AppSettings secondUser = AtraxKT.session.getSecondDriver();
                    logger.loadSettings(this, secondUser.login, secondUser);
                    // The item id equals its list position: 0 for the standby driver, 1 for the
                    // second driver.
                    driversList.add(new ListItem(driversList.size(), secondUser.firstName + " " + secondUser.lastName));
                    spinnerImage.setVisibility(View.VISIBLE);
                }
                else {
                    spinnerImage.setVisibility(View.GONE);
                }
                // spinner adapter
                ArrayAdapter<ListItem> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_statusbar_text, driversList);
                AppCompatSpinner spinner = toolbar.findViewById(R.id.driverSwapSpinner);
                spinner.setAdapter(dataAdapter);
                spinner.setSelection(Integer.MIN_VALUE,false);
                dataAdapter.setDropDownViewResource(R.layout.spinner_statusbar_dropped_text);
                // Only with two drivers does the spinner get a swap listener. With one driver it
                // is disabled, and its arrow is hidden above.
                if (driversLoggedIn > 1) {
                    spinner.setOnItemSelectedListener(new DriverSwapSpinnerListener(this));
                }
                else {
                    spinner.setEnabled(false);
                }
                // card status
                cardStatusInfo = new CardStatus();
                SharedPreferences prefs = getSharedPreferences("common_cfg", MODE_PRIVATE);
                // With nothing saved, status and timestamp both start at 0.
                cardStatusInfo.cardStatus = prefs.getInt("cardStartStop_Status", 0);
                cardStatusInfo.cardStatusDateTime = prefs.getLong("cardStartStop_DateTime", 0L);
                // read stored messages
                if (AtraxKT.session.getStandbyDriver().permissions.messagesRecipientEnabled) {
                    MessageStorage messageStorage = new MessageStorage();
                    pendingMessages = messageStorage.getMessages();
                    // nothing stored, so run the background task
                    if (pendingMessages == null) {
                        // Mode 1 of MainActivityTask runs on its own thread so loading stays off
                        // the UI thread.
                        MainActivityTask task = new MainActivityTask(this, 1);
                        new Thread(task).start();
                    }
                }
                // card controller for actual status of driver
                StatusStore storedStatuses = new StatusStore();
                List<DriverCard> statusList = storedStatuses.loadStatusesFromFile(true);
                // Only the first stored status is used. A null or empty result leaves dialogHelper
                // as it was, null on a fresh instance.
                if (statusList != null && statusList.size() > 0) {
                    dialogHelper = statusList.get(0);
                }
                // create card status menu entry
                refreshCardStatusMenu(cardStatusInfo);
                // drawer and menu
                drawerLayout = findViewById(R.id.drawerLayout);
                listView = findViewById(R.id.listDrawer);
                // menu shortcut
                menuButton = toolbar.findViewById(R.id.menu_button);
                // initial menu button state
                final int menuDrawerId = R.drawable.ic_menu_drawer;
                menuButton.setImageResource(menuDrawerId);
                // An ImageView has no getter for its resource id, so the tag records which
                // drawable is shown.
                menuButton.setTag(menuDrawerId);
                menuButton.setOnClickListener(new MenuClickListener(this, 2));
                // drawer setup
                setupDrawer(true);
                // menu listview setup
                listView.setTextFilterEnabled(false);
                listView.setOnItemClickListener(new MenuItemClickListener(this));
                // huawei protected apps
                if (savedInstanceState == null) {
                    SettingsHost host = new SettingsHost();
                    if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                        SharedPreferences prefs2 = getSharedPreferences("common_cfg", MODE_PRIVATE);
                        boolean neverShowStartupHuaweiDialog = prefs2.getBoolean("huaweiProtAppList", false);
                        Intent protAppsIntent = new Intent();
                        protAppsIntent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                        boolean isProtAppsExists = !getPackageManager().queryIntentActivities(protAppsIntent,PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
                        // The dialog appears only if the user has not opted out and the
                        // protected-apps screen resolves on this device.
                        if (!neverShowStartupHuaweiDialog && isProtAppsExists) {
                            // A one-element array lets the checkbox listener and the dialog
                            // listener share and change the same flag.
                            final boolean[] neverShowAgain = {false};
                            DialogHelper dialogHelperExt = new DialogHelper();
                            dialogHelperExt.showActivityDialog(this,
                                                                getString(R.string.appRequiresToBeEnabledInProtApps),
                                                                2,
                                                                false,
                                                                false,
                                                                null,
                                                                getString(R.string.btnOK_upperCase),
                                                                null,
                                                                new DialogClickListener(host, dialogHelperExt, neverShowAgain, this, protAppsIntent, 2),
                                                                null);
                            // dialogView is read after showActivityDialog, which must have built
                            // it by then.
                            AppCompatCheckBox checkBox = dialogHelperExt.dialogView.findViewById(R.id.dialog_checkBox);
                            checkBox.setVisibility(View.VISIBLE);
                            checkBox.setText(getString(R.string.dontShowAgain));
                            checkBox.setOnCheckedChangeListener(new WifiToggleListener(neverShowAgain, 1));
                        }
                    }
                } else {
                    boolean haveTachoData = AtraxKT.session.getStandbyDriver().tachoData.haveTachoData;
                }
                // adjust bottom nav bar layout
                bottomNavigation = new BottomNavigationBar(this, AtraxKT.session, findViewById(R.id.bottomNavigationBar));
                // set default selected item based on current fragment
                bottomNavigation.selectTab(BottomNavigationBar.menuIdToIndex(cardFilePrefix));
                // set external click listener
                bottomNavigation.externalClickListener = new NavigationClickListener(this);
                // listener of view layout changes
                final boolean firstCreate = savedInstanceState == null;
                View rootView = getWindow().getDecorView().getRootView();
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this, rootView, firstCreate));
                // load messages
                AtraxKT.messages = Messages_helper.loadMessages();
                updateBadges();
                // register tacho data listener
                if (buildMenuPermissions(AtraxKT.session).permissions.dddFilesEnabled) {
                    IntentFilter filter = new IntentFilter(sessionId);
                    filter.addAction(sessionId);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    filter.addAction(usbAttachedAction);
                    // registerReceiver returns the last sticky Intent matching the filter, or
                    // null, so autoSave is true only when such a sticky broadcast already exists,
                    // not merely when registration happened.
                    this.autoSave = (registerReceiver(receiver, filter) != null);
                }
                // register receiver for getting data via broadcast
                IntentFilter filterBrReceiver = new IntentFilter();
                filterBrReceiver.addAction("ACTION_TACHO_GOT_DATA");
                filterBrReceiver.addAction("ACTION_STOP_SERVICE");
                filterBrReceiver.addAction("ACTION_STOP_SERVICE_EXIT_APP");
                filterBrReceiver.addAction("ACTION_RELOGIN_REQUIRED");
                filterBrReceiver.addAction("ACTION_UPDATE_MSG_STATUS");
                filterBrReceiver.addAction("ACTION_LOGOUT_CLOSE_APP");
                filterBrReceiver.addAction("ACTION_CLEAR_MESSAGES_COUNTERS");
                filterBrReceiver.addAction("ACTION_UPDATE_CONNECTION_STATUS");
                BroadcastRegistry.instanceFor(this).register(actionReceiver, filterBrReceiver);
                // Marks only the BroadcastRegistry registration just above. The tacho receiver is
                // tracked by autoSave.
                receiversRegistered = true;
                pollRunnable = new ProtocolHandler(this);
                // some background update of data
                backgroundTask = new MainActivityTask(this, 3);
                // pollRunnable first runs one second after onCreate, on the handler of the thread
                // that created this activity.
                uiHandler.postDelayed(pollRunnable, 1000L);
                Intent current_intent = getIntent();
                if (current_intent != null && current_intent.hasExtra("showConfigChangeMsg"))
                    ToastFactory.makeSnackbar(this, findViewById(R.id.viewContainer), getString(R.string.changesHasBeenSuccesfullyMade), 0).show();
                // automatic driver card start on login
                if (AtraxKT.session.getStandbyDriver().permissions.drivercardEnabled) {
                    DriverCard driverCard = this.dialogHelper;
                    // Auto start needs a card flagged startAutomaticallyOnLogin but not
                    // startAutomatically. The controller's own card is checked the same way, plus
                    // canStart().
                    if (driverCard != null && driverCard.startAutomaticallyOnLogin && !driverCard.startAutomatically) {
                        DriverCardController driver_controller = new DriverCardController(this, driverCard);
                        if (AtraxKT.session.getStandbyDriver().permissions.drivercardEnabled) {
                            DriverCard controllerCard = driver_controller.driverCard;
                            if (controllerCard != null
                                    && controllerCard.startAutomaticallyOnLogin
                                    && !controllerCard.startAutomatically
                                    && driver_controller.canStart()) {
                                driver_controller.start();
                            }
                        }
                    }
                }
                // channels
                AppContext channelHolder = AppContext.Holder.INSTANCE;
                // Channels start after the views, receivers and polling are set up, and
                // handleIntent runs last.
                channelHolder.getChannel("CHANNEL_DIALOG_MESSAGES").start(this, new MessageChannelListener(this));
                channelHolder.getChannel("CHANNEL_RUNNABLES").start(this, RunnablesChannelListener.INSTANCE);
                handleIntent(current_intent);
            }
        } else {
            super.onCreate(savedInstanceState);
            AtraxKT.mainActivityActive = false;
            finish();
        }
    }

}
