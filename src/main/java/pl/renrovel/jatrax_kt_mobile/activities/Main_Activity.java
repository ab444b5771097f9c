/*
 * Drives the main screen a driver sees after login. A drawer list and a bottom bar pick a menu id,
 * selectMenuItem resolves that id to a drawer row, and showMenuFragment swaps the matching
 * fragment into the view container while keeping one map fragment alive. The static currentMenuId
 * and pendingDeviceId hold the screen now shown and the one before it, and cardFilePrefix holds
 * the home screen that back navigation returns to. Local broadcasts from the foreground service
 * arrive in ActionReceiver, which redraws counters, dialogs and visible fragments, while USB
 * broadcasts move the card reader state. onCreate does its setup only for intents carrying
 * "fromInternal", and refreshMenu must build cardAdapter before any badge update or menu selection
 * runs.
 */
package pl.renrovel.jatrax_kt_mobile.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.widget.ListView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import app.ui.CardStatus;
import app.ui.OrderItem;
import app.ui.DrawerMenuAdapter;
import app.ui.ConfigStore;
import app.ui.KioskScreen;
import app.ui.ListItem;
import app.ui.MainServiceConnection;
import app.ui.Recipient;
import app.ui.MessageQueue;
import app.ui.BottomNavigationBar;
import app.ui.SmartCardReader;
import app.ui.JsonHelper;
import app.ui.ProtocolHandler;
import java.util.List;
import java.util.UUID;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.ToggleButton;
import app.ui.AuthDialog;
import app.ui.BackButtonListener;
import app.ui.DashboardFragment;
import app.ui.DialogHelper;
import app.ui.ExitHandler;
import app.ui.FeedbackPlayer;
import app.ui.ReceiverRunnable;
import app.ui.MessagesFragment;
import app.ui.OrdersV2ListFragment;
import app.ui.OverlayWidget;
import app.ui.AcceptanceReportFragment;
import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;
import android.view.View;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import androidx.core.content.ContextCompat;
import app.ui.AppSettings;
import app.ui.DrawerMenuAdapter.MenuItem2;
import java.util.ArrayList;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.ui.AboutFragment;
import app.ui.BtLockFragment;
import app.ui.DddFilesFragment;
import app.ui.DriverCardFragment;
import app.ui.LoginFlowHandler;
import app.ui.MapFragment;
import app.ui.OrderItemBase;
import app.ui.SettingsFragment;
import app.ui.HistoryFragment;
import app.ui.TachoFragment;
import app.ui.TempsPreviewFragment;
import app.ui.UpdateFragment;
import app.ui.WifiListFragment;
import android.content.SharedPreferences;
import app.ui.LogFiles;
import app.ui.DataCodec;
import app.ui.CipherHelper;
import java.util.TimeZone;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import pl.renrovel.jatrax_kt_mobile.helpers.ccid.CCIDException;
import android.os.Looper;
import androidx.core.view.GravityCompat;
import app.ui.WaitThread;
import app.ui.LocationTracker;
import app.ui.MapNavigator;
import app.ui.ServerConfig;
import app.ui.SessionProvider;
import app.ui.LoginRequestBuilder;
import app.ui.UpdateListener;
import app.ui.WaitForConnectionFragment;
import app.ui.ActivityActionTask;
import app.ui.ActivationHelper;
import app.ui.MainActivityBridge;
import java.io.File;
import java.util.Objects;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.ArrayAdapter;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import app.ui.RunnablesChannelListener;
import app.ui.XiaomiPermissionChecker;
import app.ui.DriverCardController;
import app.ui.MessageStorage;
import app.ui.DelayedClickListener;
import app.ui.DialogClickListener;
import app.ui.MenuClickListener;
import app.ui.MenuItemClickListener;
import app.ui.WifiToggleListener;
import app.ui.NavigationClickListener;
import app.ui.ServiceNotifications;
import app.ui.AppEvents;
import app.StatusStore;
import app.ui.DialogActionListener;
import app.ui.MessageChannelListener;
import app.ui.GlobalLayoutListener;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;
import com.google.android.material.snackbar.Snackbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.os.Parcelable;
import android.provider.Settings;
import androidx.appcompat.widget.AppCompatTextView;
import com.google.android.material.navigation.NavigationView;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import app.ui.FileTypes;
import app.ui.KnoxPolicyManager;
import app.ui.FeatureFlags;
import app.ui.WidgetNotifier;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import androidx.appcompat.app.AppCompatDelegate;
import android.os.SystemClock;

/**
 * Main screen after login. It builds the toolbar, drawer, bottom navigation and driver spinner,
 * starts and binds Foreground_Service, opens the USB card reader, and registers the broadcast
 * receivers.
 * Reads a driver card through cardReader, writes it as an encrypted .ddd file, then
 * queues that file for upload.
 * Fields left public are read and written from outside this activity and from its background
 * tasks, so keep their names and types stable.
 */
@SuppressWarnings("all")
public class Main_Activity extends BaseClass implements KioskScreen {

    /**
     * Events from the card reader and from a card read. sendDddStatus turns each event into one
     * extra on a local ACTION_DDD_FILES broadcast. The pairs dddReaderConn/dddReaderDisc and
     * dddReadStart/dddReadStop each share one boolean key.
     */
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

    /**
     * Static and volatile, so every instance and thread sees a set flag. While it is set,
     * stopKiosk refuses to run. Being static, the lock state is shared by every instance of the
     * activity and survives recreation.
     */
	public static volatile boolean fragmentDetachGuard = false;

    /**
     * The parts are joined with no separator, giving
     * "pl.renrovel.atrax_kt_mobileKT4_ACTION_USB_DEVICE_ATTACHED", so receivers must register the
     * exact combined string.
     */
	public static final String usbAttachAction = "pl.renrovel.atrax_kt_mobile".concat("KT4_ACTION_USB_DEVICE_ATTACHED");

	public static String readerStatus = "";
	// menu id shown before the current one
	public static String pendingDeviceId  = "";
	// Menu id shown when an empty one is requested
	public String cardFilePrefix;

	/**
	 * Set to true by both exit paths, the exit broadcast and closeApplication. onDestroy calls
	 * AtraxKT.clearKnox only when it is set, so a plain destroy, such as the one before recreate,
	 * keeps that state.
	 */
	public boolean busy;
    /**
     * Count of finished steps in readDDDDriverCard, reset to 0 when a read starts and sent as text
     * with each dddProgress event. A full read reports 1 through 16 after the sixteen file reads,
     * then 17 after the timestamp write.
     */
    public volatile int navigationState;

	/**
	 * Spinner dialog owned by showProgress and dismissProgressDialog, and null when none is shown.
	 * Both touch it only on the main thread and post calls from other threads to the UI thread.
	 */
	public ProgressDialog progressDialog;


	/**
	 * Drawer list whose rows come from cardAdapter. selectMenuItem checks or clicks rows by index,
	 * so row positions must match the order of cardAdapter.items.
	 */
	public ListView listView;
	/**
	 * Toolbar button whose image and tag showMenuFragment sets together. It shows the drawer icon
	 * for most screens and the back arrow for the two detail screens, and the tag keeps that
	 * resource id readable later.
	 */
	public AppCompatImageView menuButton;
	public Toolbar toolbar;


	public DrawerLayout drawerLayout;


    /**
     * Spinner entry for the standby driver, always the first item of the driver list;
     * restoreDriverSwapSelection moves the spinner back to it.
     */
    public ListItem deviceManager;
    /**
     * Bottom tab bar; showMenuFragment moves its selected tab to each new menu id through
     * BottomNavigationBar.menuIdToIndex.
     */
    public BottomNavigationBar bottomNavigation;


    /**
     * The MessageQueue singleton, set in onCreate. Both exit flows queue removal work on it,
     * stamped with the server time in seconds.
     */
    public MessageQueue appModeHolder;

    /**
     * Created in onCreate with a broadcast PendingIntent whose action is sessionId. The USB
     * receiver reconnects or closes it, and readDDDDriverCard sends every card command through it.
     */
    public SmartCardReader cardReader;

    /**
     * Assigned in attachBaseContext, which runs before onCreate, so every lifecycle method can use
     * it for settings, server time and screen timeout.
     */
    public JsonHelper logger;

    /**
     * The first entry loaded from the status file in onCreate, or null when the file yields none.
     * The automatic driver card start reads its flags.
     */
    public OrderItem dialogHelper;
    /**
     * Built by refreshMenu on first use and reused afterwards with its item list replaced.
     * updateBadges and getAppList read it without a null check, so refreshMenu must run before
     * either of them.
     */
    public DrawerMenuAdapter cardAdapter;
    /**
     * Card start/stop state. onCreate loads it from the common_cfg preferences and
     * updateCardStatus writes it back under the same two keys.
     */
    public CardStatus cardStatusInfo;


    /**
     * Posted to uiHandler one second into onCreate and removed from it in onDestroy.
     */
    public ProtocolHandler pollRunnable;

    // Messages handed to the messages screen
    public List<Recipient> pendingMessages;
    /**
     * MainActivityTask with code 3. It runs directly on the main thread when
     * ACTION_SHOW_CHECK_UPDATE_WINDOW arrives, and onDestroy removes it from uiHandler.
     */
    public MainActivityTask backgroundTask;


    /**
     * readDDDDriverCard checks this flag after every card read and resets it when a read starts;
     * clearState and onDestroy set it. It is volatile, so a value set on one thread is seen by a
     * read running on another.
     */
    public volatile boolean cancelRequested;
    /**
     * Tracks whether the card reader is connected. onCreate sets it from readerConnected, a
     * successful attach sets it to true and a detach sets it to false, and isKioskActive returns
     * it.
     */
    public volatile boolean finishRequested;
    /**
     * Holds the result of registerReceiver for the USB receiver; onDestroy unregisters that
     * receiver only when it is true.
     */
    public boolean autoSave;
    public boolean keepScreenOn;

    /**
     * Random per activity instance, so each new instance gets a different id. It is used as a
     * private broadcast action for USB permission results.
     */
    public final String sessionId = UUID.randomUUID().toString();
    /**
     * Handler that carries pollRunnable; onDestroy removes both posted runnables from it.
     */
    public final Handler uiHandler = new Handler();
    /**
     * The ConfigStore singleton; readDDDDriverCard uses it to create the folder for the card file.
     */
    public final ConfigStore appConfig = ConfigStore.InstanceHolder.INSTANCE;

    /**
     * Cleared together with serviceConnection after each unbind. stopForegroundService and
     * onDestroy unbind only while it is true, so the two paths never unbind twice.
     */
    public boolean serviceBound = false;
    public MainServiceConnection serviceConnection = null;

    // Tracks USB card reader attach/detach while DDD files are enabled
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Permissions are worked out again on every broadcast. With DDD files off, or forced
            // off by the simple menu mode, USB events are ignored. Any other action the filter
            // admits, such as sessionId, matches neither branch below.
            if ( !buildMenuPermissions(AtraxKT.serverConfig).permissions.dddFilesEnabled )
                 return;
            final String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) ||
                usbAttachAction.equals(action)) {
                // The attach may come from the system or from the re-broadcast in onResume. Only a
                // reader that ends up connected sets finishRequested and reports dddReaderConn; a
                // detach always closes the connection and reports dddReaderDisc.
                cardReader.connectToReader();
                if (cardReader.readerConnected) {
                    finishRequested = true;
                    sendDddStatus(dddMSG.dddReaderConn,"");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                cardReader.closeConnection();
                finishRequested = false;
                sendDddStatus(dddMSG.dddReaderDisc,"");
            }
        }
    };

  // Statyczne
  public static volatile boolean serviceIsStarted;

  /**
   * Registered with LocalBroadcastManager in onCreate, and unregistered in onDestroy while
   * actionReceiverRegistered is set.
   */
  public final ActionReceiver actionReceiver = new ActionReceiver();

  /**
   * Dispatches the service's local broadcasts by action string. Cases that change counters only
   * set updateBadges, so the badges are redrawn once, after the switch. Null and unknown actions
   * do nothing.
   */
  public final class ActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action == null) return;
      boolean updateBadges = false;
      switch (action) {
        // Full shutdown. Wi-Fi is turned off only when privateAPN is set and the device has Wi-Fi,
        // busy makes onDestroy clear Knox state, and the process exit runs after finish. Unlike
        // closeApplication, this path leaves the saved logged-in drivers untouched.
        case "ACTION_STOP_SERVICE_EXIT_APP" -> {
          // Wyłączanie Wi-Fi
          if (AtraxKT.serverConfig.privateAPN) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
              WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
              if (wifiManager != null) {
                wifiManager.setWifiEnabled(false);
              }
            }
          }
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
          // A missing extra counts as offline.
          updateConnectionStatus(
                  intent.getBooleanExtra(
                          "PARAM_ACTION_UPDATE_CONNECTION_STATUS_DATA", false));
        }
        // Only redraws the badges; the counts themselves are read from AtraxKT.counters.
        case "ACTION_CLEAR_MESSAGES_COUNTERS" -> updateBadges = true;
        case "ACTION_TACHO_GOT_DATA" -> {
          // The service fetched the times into its own copy of the driver: the screen takes them,
          // and the tachograph screen, when shown, is built again with them.
          if (AtraxKT.foregroundService != null)
            AtraxKT.serverConfig.getStandbyDriver().tachoData = AtraxKT.foregroundService.appState.getStandbyDriver().tachoData;
          Fragment tacho = getSupportFragmentManager().findFragmentByTag(TACHO_DEVICE_DETAILS);
          // Two transactions: in one, the detach and attach would cancel out.
          if (tacho != null) {
            getSupportFragmentManager().beginTransaction().detach(tacho).commitNow();
            getSupportFragmentManager().beginTransaction().attach(tacho).commitNow();
          }
        }
        case "ACTION_UPDATE_MSG_ORDER_COUNTERS" -> {
          // needRefresh decides whether the messages screen scrolls to its end. A value of 0, or
          // messages not allowed, turns it off, but it is turned back on when neither the orders
          // screen nor the dashboard exists. For example, value 0 with only the messages screen
          // shown reaches the last else and scrolls, and value 3 with messages allowed and the
          // orders screen shown also scrolls.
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
          // Each of the two order numbers opens its own dialog when present and non-empty, so one
          // broadcast can open two dialogs.
          if (extras != null) {
            String cancelledOrderNo = extras.getString("PARAM_ACTION_UPDATE_ORDERS_CANCEL_ODRDER_DATA", null);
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
          OrdersV2ListFragment ordersFragment = (OrdersV2ListFragment) getSupportFragmentManager().findFragmentByTag("MENU_ID_ORDERS");
          // The orders screen reloads, then shows the active or the finished list according to the
          // toggle, with the matching empty text. When that screen is absent, a present dashboard
          // shows its first order instead.
          if (ordersFragment != null) {
            ToggleButton alignedCap = ordersFragment.rootView.findViewById(R.id.negative_button);
            TextView noOrders = ordersFragment.rootView.findViewById(R.id.ordersPageV2_noOrdes);
            ordersFragment.loadOrders();
            if (alignedCap.isChecked()) {
              ordersFragment.ordersAdapter.setItems(ordersFragment.activeOrders);
              ordersFragment.updateEmptyView(ordersFragment.activeOrders,
                      noOrders, ordersFragment.getString(R.string.noStagesToExecute));
            }
            else {
              ordersFragment.ordersAdapter.setItems(ordersFragment.finishedOrders);
              ordersFragment.updateEmptyView(ordersFragment.finishedOrders,
                      noOrders, ordersFragment.getString(R.string.historyEmpty));
            }
          }
          else {
            DashboardFragment dashboardFragment = (DashboardFragment) getSupportFragmentManager().findFragmentByTag("MENU_ID_DASHBOARD");
            if (dashboardFragment != null) {
              dashboardFragment.showFirstOrder();
            }
            else {
              needRefresh = true;
            }
          }
          // Scrollowanie do wiadomości (jeżeli aktualnie wyświetlane)
          if (needRefresh) {
            MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag("MENU_ID_MESSAGES");
            if (messagesFragment != null) {
              messagesFragment.scrollTo(Messages_helper.scrollMsg.scrollToEnd, true);
            }
          }
          // Badges are redrawn on every counters update, whichever branch ran above.
          updateBadges = true;
        }
        case "ACTION_RELOGIN_REQUIRED" -> {
          // The service is stopped before the question is shown. The same LogoutClickListener
          // fills all three listener slots, so every button of this dialog leads to the logout.
          stopForegroundService();
          DialogHelper dialogHelper = new DialogHelper();
          LogoutClickListener logoutListener = new LogoutClickListener(dialogHelper);
          // Wyświetlanie dialogu z poleceniem ponownego zalogowania
          String dialogMsg = null;
          if (intent.hasExtra("PARAM_ACTION_UPDATE_MESSAGES_VALUE")) {
            dialogMsg = intent.getStringExtra("PARAM_ACTION_UPDATE_MESSAGES_VALUE");
          }
          // An empty extra falls back to the default relogin text, just as a missing one does.
          if (dialogMsg == null || dialogMsg.isEmpty())
            dialogMsg = context.getString(R.string.reloginRequired);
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
        // LocalBroadcastManager delivers on the main thread, so this task runs there and not on a
        // worker thread.
        case "ACTION_SHOW_CHECK_UPDATE_WINDOW" -> backgroundTask.run();
        case "ACTION_SHOW_UPDATE_FORCE_WINDOW" -> {
          new Thread(new ReceiverRunnable(Main_Activity.this, 0)).start();
        }
        case "ACTION_LOGOUT_CLOSE_APP" -> closeApplication();
        case "ACTION_SHOW_PROTOCOL_DEF_CHANGED" -> {
          AcceptanceReportFragment signatureFragment = (AcceptanceReportFragment) getSupportFragmentManager().findFragmentByTag("MENU_ID_ACCEPTANCE_REPORT");
          // Once isDirty is set, later definition changes show no further dialog for the same
          // fragment instance.
          if (signatureFragment != null && !signatureFragment.isDirty) {
            signatureFragment.isDirty = true;
            DialogHelper dialogHelper = new DialogHelper();
            BackButtonListener backButtonListener = new BackButtonListener(signatureFragment, dialogHelper, 1);
            dialogHelper.showCustomDialog(signatureFragment.getContext(), null, signatureFragment.getString(R.string.protocolDefinitionChanged), 3, false, false, null,
                    signatureFragment.getString(R.string.btnCLOSE_upperCase), backButtonListener, backButtonListener, backButtonListener);
          }
        }
        case "ACTION_UPDATE_MSG_STATUS" -> {
          MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag("MENU_ID_MESSAGES");
          if (messagesFragment != null) {
            messagesFragment.scrollTo(Messages_helper.scrollMsg.doNotScroll, false);
          }
        }
        default -> {
        }
      }
      if (updateBadges) {
        updateBadges();
      }
    }
  }

  // Potwierdzenie zamknięcia aplikacji
  public final void confirmCloseApp() {
    // When showIfNeeded returns true, the confirmation is skipped. Otherwise a yes/no dialog
    // opens, with DialogActionListener code 0 on the YES button.
    AuthDialog authDialog = new AuthDialog(this);
    boolean swallowed = authDialog.showIfNeeded(new ExitHandler(this), this, dialogHelper);
    if (swallowed) {
      return;
    }
    DialogHelper dialogHelper = new DialogHelper();
    dialogHelper.showActivityDialog(this, getString(R.string.closeApplication), 1,
            true, true,
            getString(R.string.btnYES_upperCase), getString(R.string.btnNO_upperCase), new DialogActionListener(this, dialogHelper, 0), null, null);
  }

	/** Key of the currently selected menu screen. */
	public static String currentMenuId = "";

	/**
	 * Finds menuId in the drawer and either clicks its row, which fires the list's item click
	 * listener, or, with isInternal true, only checks it. When menuId is missing, it falls back to
	 * the driver's start screen, then to the first item that is neither MENU_ID_START nor
	 * MENU_ID_DOCUMENTS; only these fallbacks update currentMenuId and cardFilePrefix. Example: if
	 * "MENU_ID_X" is absent and the start screen "MENU_ID_ORDERS" is present, orders is selected
	 * and becomes the home id.
	 */
	public final void selectMenuItem(String menuId, boolean isInternal, Bundle b) {
		
		// Called before refreshMenu has built the adapter, it does nothing.
		if (cardAdapter == null) {
			return;
		}
		boolean found = false;
		// Exact match pass. This pass leaves currentMenuId and cardFilePrefix unchanged, and
		// extras are replaced even when b is null.
		for (int i = 0; i < cardAdapter.items.size(); i++) {
			DrawerMenuAdapter.MenuItem2 mi = cardAdapter.items.get(i);

			if (mi.key.equals(menuId)) {
				// set the parameters here
				mi.extras = b;
				found = true;
				
				if (!isInternal) {
					listView.performItemClick(listView, i, listView.getItemIdAtPosition(i));
				} else {
					listView.setItemChecked(i, true);
				}
				break;
			}
		}
		if (!found) {
			// in case of failover default to the configured start screen
			for (int i = 0; i < cardAdapter.items.size(); i++) {
				DrawerMenuAdapter.MenuItem2 mi = cardAdapter.items.get(i);
				if (!"MENU_ID_START".equals(mi.key)
						&& !"MENU_ID_DOCUMENTS".equals(mi.key)
						&& mi.key.equals(AtraxKT.serverConfig.getStandbyDriver().startScreen)) {
					// set the parameters here
					mi.extras = b;
					found = true;
					currentMenuId = cardFilePrefix = AtraxKT.serverConfig.getStandbyDriver().startScreen;

					if (!isInternal) {
						listView.performItemClick(listView, i, listView.getItemIdAtPosition(i));
					} else {
						listView.setItemChecked(i, true);
					}
					break;
				}
			}
			// Reached when the start screen is missing or excluded. An empty menu leaves the
			// selection and both ids unchanged.
			if (!found) {
				// otherwise take the first item that is neither start nor documents
				for (int i = 0; i < cardAdapter.items.size(); i++) {
					DrawerMenuAdapter.MenuItem2 mi = cardAdapter.items.get(i);

					if (!"MENU_ID_START".equals(mi.key)
							&& !"MENU_ID_DOCUMENTS".equals(mi.key)) {
						// set the parameters here
						mi.extras = b;
						currentMenuId = cardFilePrefix = mi.key;

						if (!isInternal) {
							listView.performItemClick(listView, i, listView.getItemIdAtPosition(i));
						} else {
							listView.setItemChecked(i, true);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Update badge counters on toolbar and drawer menu items
	 */
	public final void updateBadges() {

		// -------------------------
		// 1) Update the badge counts on the drawer menu items
		// -------------------------
		int messageCount;
		// Counts the matched rows, so the walk stops once both the messages row and the orders row
		// are updated. A menu with neither row leaves the adapter unnotified.
		int countToUpdate = 0;

		for (DrawerMenuAdapter.MenuItem2 item : cardAdapter.items) {
			if ("MENU_ID_MESSAGES".equals(item.key)) {
				messageCount = AtraxKT.counters.getMessagesCounterList().size();
				item.badgeCount = messageCount;
				countToUpdate++;
			} else if ("MENU_ID_ORDERS".equals(item.key)) {
				messageCount = AtraxKT.counters.getOrdersCounterList().size();
				item.badgeCount = messageCount;
				countToUpdate++;
			}

			if (countToUpdate > 1) {
				break;
			}
		}

		// update the view to reflect the changes
		if (countToUpdate > 0) {
			cardAdapter.notifyDataSetChanged();
		}

		// -------------------------
		// 2) Update the notification badge on the Toolbar - all messages count
		// -------------------------
		TextView bell = toolbar.findViewById(R.id.badgeCounter);
		// badgeCounter holds the text and notify_badge wraps the whole badge, which is hidden at
		// zero so no "0" is shown.
		View countBadge = toolbar.findViewById(R.id.notify_badge);

		int allMessages = AtraxKT.counters.getMessagesCounterList().size();
		if (allMessages > 0) {
			bell.setText(allMessages > 99 ? "99+" : String.valueOf(allMessages)); // capped at "99+"
			countBadge.setVisibility(View.VISIBLE);
		} else {
			countBadge.setVisibility(View.GONE);
		}

		// -------------------------
		// 3) Update the messages card on the Dashboard screen
		// -------------------------
		DashboardFragment dashboardFragment =
				(DashboardFragment) getSupportFragmentManager().findFragmentByTag("MENU_ID_DASHBOARD");

		// The dashboard counter is written only while that fragment is attached to a context and
		// has a root view.
		if (dashboardFragment != null && dashboardFragment.getContext() != null) {
			View rootView = dashboardFragment.rootView;
			if (rootView != null) {
				// get the text View from the fragment root
				TextView dashboardCardMessagesText = rootView.findViewById(R.id.ordersV2MessagesCard_text);

				dashboardCardMessagesText.setText(String.valueOf(AtraxKT.counters.getMessagesCounterList().size()));
				// highlight the counter when unread messages exist
				dashboardCardMessagesText.setTextColor(
						ContextCompat.getColor(
								dashboardFragment.getContext(),
								AtraxKT.counters.getMessagesCounterList().size() == 0
										? R.color.ordersV2_cardFontColor
										: R.color.color3
						)
				);
			}
		}
	}

	/**
	 * Check whether Google Play Services are available.
	 * @return the availability status code; if it is not SUCCESS, an error dialog is displayed when one is available.
	 */
	public final int checkPlayServices() {

		// Returns SUCCESS or the error code from GoogleApiAvailability. The error dialog uses
		// request code 2 and is shown only when the library offers one for that code.
		int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

		if (result != ConnectionResult.SUCCESS) {
			Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, result, 2);
			if (errorDialog != null) {
				errorDialog.show();
			}
		}
		return result;
	}

    /**
     * Builds the drawer menu from the user's permissions and picks the screen to select:
     * the configured start screen if it is in the menu, otherwise the second entry.
     */
    public final void refreshMenu(boolean selectStart) {
        // Which rows appear is decided by buildMenuPermissions, so simple mode hides the optional
        // ones. The dashboard, Wi-Fi manager and update rows are always added, so the list has at
        // least three items and get(1) below always exists.
        AppSettings d = buildMenuPermissions(AtraxKT.serverConfig);
        ArrayList<MenuItem2> root_card_menu = new ArrayList<>();
        root_card_menu.add(new MenuItem2("MENU_ID_DASHBOARD", R.drawable.home,
                getString(R.string.menu_dashboard), 0));

        if (d.permissions.sygicMapsEnabled)
            root_card_menu.add(new MenuItem2("MENU_ID_NAVI", R.drawable.navi,
                    getString(R.string.menu_navigation), 0));

        if (d.permissions.messagesEnabled)
            root_card_menu.add(new MenuItem2("MENU_ID_MESSAGES", R.drawable.chat27,
                    getString(R.string.menu_communication), AtraxKT.counters.getMessagesCounterList().size()));

        if (d.permissions.ordersEnabled)
            root_card_menu.add(new MenuItem2("MENU_ID_ORDERS", R.drawable.order27,
                    getString(R.string.menu_orders), AtraxKT.counters.getOrdersCounterList().size()));

        if (d.permissions.trailerLock)
            root_card_menu.add(new MenuItem2("MENU_ID_BT_CONSOLE_S", R.drawable.lock_unlocked,
                    getString(R.string.menu_trailerLock), 0));

        if (d.permissions.acceptanceReport)
            root_card_menu.add(new MenuItem2("MENU_ID_ACCEPTANCE_REPORT", R.drawable.acceptance_protocol,
                    getString(R.string.acceptanceProtocol), 0));

        if (d.permissions.documentsEnabled)
            root_card_menu.add(new MenuItem2("MENU_ID_DOCUMENTS", R.drawable.docs27,
                    getString(R.string.menu_documents), 0));

        if (d.permissions.dddFilesEnabled)
            root_card_menu.add(new MenuItem2("MENU_ID_DDD_FILES", R.drawable.ddd,
                    getString(R.string.menu_DDDFiles), 0));

        if (d.permissions.showETollSent)
            root_card_menu.add(new MenuItem2("MENU_ID_SHOW_ETOLL_SENT_ID_S", R.drawable.credit_card,
                    getString(R.string.menu_idBusinessETollSENT), 0));

        root_card_menu.add(new MenuItem2("MENU_ID_WIFI_MANAGER_S", R.drawable.wifi,
                getString(R.string.menu_wifiManager), 0));

        if (d.permissions.settingsEnabled)
            root_card_menu.add(new MenuItem2("MENU_ID_SETTINGS", R.drawable.settings,
                    getString(R.string.menu_settings), 0));

        root_card_menu.add(new MenuItem2("MENU_ID_UPDATE", R.drawable.download27,
                getString(R.string.update), 0));

        if (d.permissions.aboutEnabled)
            root_card_menu.add(new MenuItem2("MENU_ID_ABOUT", R.drawable.about27,
                    getString(R.string.menu_about), 0));

        // With selectStart false, a start screen that is in the menu changes nothing, but a start
        // screen missing from the menu still resets the home and current ids to the second row.
        // Example: start screen "MENU_ID_X" with the menu [DASHBOARD, MESSAGES, ...] gives
        // MESSAGES.
        boolean isExisted = false;
        for (MenuItem2 a : root_card_menu) {
            if (a.key.equals((AtraxKT.serverConfig.getStandbyDriver().startScreen))) {
                isExisted = true;
                if (selectStart)
                    cardFilePrefix = currentMenuId = AtraxKT.serverConfig.getStandbyDriver().startScreen;
                break;
            }
        }
        if (!isExisted && root_card_menu.size() > 1)
            cardFilePrefix = currentMenuId = root_card_menu.get(1).key;

        // The adapter is created once and then reused. setAdapter is called each time so the list
        // redraws with the new items.
        if (cardAdapter == null)
            cardAdapter = new DrawerMenuAdapter(this, root_card_menu);
        else
            cardAdapter.items = root_card_menu;
        listView.setAdapter(cardAdapter);
    }

    // State flags
    public boolean navigationPending = false;

    /**
     * Switches the view container to the screen for menuId; a null id does nothing and an empty
     * one means the home id. A target that is already visible only gets the recipient check below.
     * Otherwise the back stack is cleared, the tab and menu icon are updated, and one transaction
     * removes every fragment except the map and adds the new one, while the map is re-attached or
     * detached.
     */
    public final void showMenuFragment(String menuId, Bundle bundle)
    {
        if (menuId == null) return;

        // ── Resolve menuId ────────────────────────────────────────────────────
        if (menuId.isEmpty()) menuId = cardFilePrefix;

        // ── Check if target fragment already exists ───────────────────────────
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(menuId);
        // Looked up before anything changes, so the navigation case below reuses the existing map
        // instead of building a second one.
        Fragment existingNavi = getSupportFragmentManager().findFragmentByTag("MENU_ID_NAVI");

        // ── Track navigation history ──────────────────────────────────────────
        pendingDeviceId = currentMenuId;
        // History is shifted even when the target is already visible, so asking for the same
        // screen twice leaves both fields equal: showing "A", then "A" again, leaves
        // pendingDeviceId and currentMenuId both "A".
        currentMenuId = menuId;

        // ── Already visible — just check messages and return ──────────────────
        if (fragment != null && fragment.isVisible())
        {
            // Only the messages screen is handled here, and only when stored recipients exist.
            // Several contacts open a picker unless the selected one is among them, and a single
            // matching contact becomes the selection.
            if (AtraxKT.serverConfig.getStandbyDriver().permissions.messagesRecipientEnabled)
            {
                if (fragment.getClass() == MessagesFragment.class && pendingMessages != null)
                {
                    Messages_helper msgHelper = new Messages_helper(this);
                    Messages_helper.AboutFragment contacts = msgHelper.collectEntries();

                    if (contacts.contactEntries.size() > 1)
                    {
                        MessagesFragment mf = (MessagesFragment) fragment;
                        if (!contacts.contactEntries.containsKey(mf.selectedSpeditor.getId()))
                        {
                            msgHelper.showContactsDialog(pendingMessages, contacts, new LoginFlowHandler(fragment, 2), null);
                        }
                    }
                    else if (contacts.contactEntries.size() == 1)
                    {
                        Recipient target = msgHelper.findFirstMatch(pendingMessages, contacts);
                        if (target != null) ((MessagesFragment) fragment).updateSpeditorSelection(target);
                    }
                    else
                    {
                        // result is not used
                        contacts.allEntries.size();
                    }
                }
            }

            return;
        }

        // ── Resolve fragment and icon based on menuId ─────────────────────────
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        int iconResId = R.drawable.ic_menu_drawer; // default icon for most fragments

        // An id not listed below keeps the fragment found by tag above, which may be null; the
        // documents case leaves it null on purpose. A null fragment stops right after the tab and
        // icon update.
        switch (menuId)
        {
            case "MENU_ID_BT_CONSOLE_S":
            {
                fragment = new BtLockFragment();
                break;
            }
            case "MENU_ID_DDD_FILES":
            {
                fragment = new DddFilesFragment();
                break;
            }
            case "MENU_ID_ACCEPTANCE_REPORT":
            {
                fragment = new AcceptanceReportFragment();
                break;
            }
            case "MENU_ID_TEMPS_PREVIEW":
            {
                fragment = new TempsPreviewFragment();
                break;
            }
            case "MENU_ID_WIFI_MANAGER_S":
            {
                fragment = new WifiListFragment();
                break;
            }
            case "MENU_ID_STATUS_V2":
            {
                fragment = new HistoryFragment();
                break;
            }
            case "MENU_ID_ORDERS":
            {
                fragment = new OrdersV2ListFragment();
                break;
            }
            case "MENU_ID_MESSAGES":
            {
                fragment = new MessagesFragment();
                // The static accounts list is set before the fragment is attached, so the new
                // screen reads the current recipients.
                MessagesFragment.accounts = this.pendingMessages;
                break;
            }
            case "MENU_ID_SETTINGS":
            {
                fragment = new SettingsFragment();
                break;
            }
            case "MENU_ID_ABOUT":
            {
                fragment = new AboutFragment();
                break;
            }
            case "MENU_ID_UPDATE":
            {
                fragment = new UpdateFragment();
                break;
            }
            case "STATUS_DRIVER_CARD":
            {
                fragment = new DriverCardFragment();
                break;
            }
            case "MENU_ID_DOCUMENTS":
            {
                // The explorer hides index 0. Its result comes back with request code 4, and
                // onActivityResult then selects pendingDeviceId, which holds the screen shown
                // before documents.
                ArrayList<Integer> hideItems = new ArrayList<>();
                hideItems.add(0);

                Intent explorer = new Intent(this, File_Explorer_Activity.class);
                explorer.putExtra("me_reduceImageSize", false);
                explorer.putExtra("me_previewMode", true);
                explorer.putExtra("me_hideItems", hideItems);
                explorer.putExtra("me_allowMultipleSelection", false);
                explorer.putExtra("me_calledID", Main_Activity.class.toString());
                startActivityForResult(explorer, 4);
                // opens the file explorer instead of a fragment
                fragment = null;
                break;
            }
            case "ID_TACHO_DRIVER_DETAILS":
            {
                fragment = new TachoFragment();
                iconResId = R.drawable.ic_arrow_back;
                break;
            }
            case "MENU_ID_DASHBOARD":
            {
                fragment = new DashboardFragment();
                break;
            }
            case "MENU_ID_NAVI":
            {
                // Reuse or create a MapFragment
                fragment = ((existingNavi == null) ? new MapFragment() : existingNavi);
                break;
            }
            case "STATUS_MENU":
            {
                fragment = new OrderItemBase();
                iconResId = R.drawable.ic_arrow_back;
                break;
            }
        }

        // ── Pop back stack if there are entries ───────────────────────────────
        boolean shouldAnimate = (getSupportFragmentManager().getBackStackEntryCount() > 0);
        if (shouldAnimate)
        {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // ── Update UI: sync tabs, set menu icon ───────────────────────────────
        bottomNavigation.selectTab(BottomNavigationBar.menuIdToIndex(menuId));
        updateNavigationBarVisibility();

        menuButton.setImageResource(iconResId);
        menuButton.setTag(iconResId);

        if (fragment == null) return;

        // ── Apply arguments ───────────────────────────────────────────────────
        fragment.setArguments(bundle);

        // ── Take out all other fragments ──────────────────────────────────────
        for (final Fragment f : getSupportFragmentManager().getFragments())
        {
            // the navigation fragment is kept
            if (!"MENU_ID_NAVI".equals(f.getTag()))
            {
                // The removals go into the same transaction as the add below, so the old screens
                // leave and the new one arrives in one step.
                transaction.remove(f);
            }
        }

        // ── Show the new fragment ─────────────────────────────────────────────
        // only one MapFragment instance is kept; a visible one is detached when another screen opens
        Fragment oldXFragment = getSupportFragmentManager().findFragmentByTag("MENU_ID_NAVI");
        // A map already held by the manager is only re-attached, which keeps its state. Any other
        // screen detaches a visible map instead of removing it.
        if(fragment.getClass() == MapFragment.class)
        {
            // MapFragment already exists: re-attach it
            if (existingNavi != null)
            {
                transaction.attach(fragment);
            }
            else
                transaction.add(R.id.viewContainer, fragment, menuId);
        }
        else
        {
            if(oldXFragment != null && oldXFragment.isVisible())
                transaction.detach(oldXFragment);


            transaction.add(R.id.viewContainer, fragment, menuId);
        }

        // ── Commit ────────────────────────────────────────────────────────────
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commit is asynchronous, so findFragmentByTag cannot find the new fragment until the
        // transaction has run.
        transaction.commit();
    }

	/**
	 * Reads a driver card into memory one file at a time, passes the current server time to
	 * cardReader.updateBinary, then compresses, encrypts and saves the result under
	 * usr_data/<login>/ddd_files and queues it for upload. fragmentDetachGuard is held for the
	 * whole call. Each read is followed by a dddProgress event and a cancelRequested check. A
	 * cancelled read returns into the finally block, which reports dddReadStop and throws the
	 * reading-canceled error. Nothing is written to disk until every read has finished.
	 */
	public final void readDDDDriverCard() throws CCIDException {
    	dddMSG dddMsg=dddMSG.dddReadStop;
		dddMSG dddProgress=dddMSG.dddProgress;
		cancelRequested =false;
		navigationState =0;
    	try {
			fragmentDetachGuard=true;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// readFile(2) is the first card command. A CCIDException whose cause carries a
				// message is reported as "not a tachograph card"; any other is rethrown unchanged.
				cardReader.readFile(2);
			} catch (CCIDException ex) {
				if(ex.getCause()!=null && ex.getCause().getMessage()!=null){
					throw new CCIDException(this.getString(R.string.ddd_not_tacho_card));
				} else {
					throw ex;
				}
			}
			sendDddStatus(dddMSG.dddReadStart,"");
			//Read EF_ICC
			SmartCardReader.ApduResponse
					sr = cardReader.readBinary(0x0002, 25, false);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,false);
			//Read EF_IC
			sr = cardReader.readBinary(0x0005, 8, false);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,false);
			cardReader.selectTachoApp();
			// Read EF_Application_Identification
			sr = cardReader.readBinary(0x0501, 10, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);

			// The application identification record sizes the later reads. Byte 0 is checked as
			// the card type, and bytes 3, 4 and 9, plus the big-endian byte pairs 5-6 and 7-8,
			// become read lengths below.
			final byte cardType=sr.data[0];
			final byte[] appIdentification = sr.data;
			// Read EF_Card_Certificate, C100: 194 bytes
			sr = cardReader.readBinary(0xC100, 194, false);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,false);
			// Read EF_CA_Certificate, C108: 194 bytes
			sr = cardReader.readBinary(0xC108, 194, false);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,false);
			// The type check comes after both certificate reads, so a card of another type fails
			// here with those reads already done; the data gathered in memory is dropped.
			if(cardType!=0x01){
				throw new CCIDException(this.getString(R.string.ddd_unsupported_card));
			}
			int	Num_Of_CardVehicleRecords = (appIdentification[3] & 0xFF);//循环数量
			int	Num_Of_CardCardPlaceRecords = (appIdentification[4] & 0xFF);//循环数量

			// Example: bytes 5 and 6 of 0x01 and 0x2C give (1<<8)+44 = 300, so the 0x0504 read
			// below asks for 304 bytes.
			int switchPlace = ((appIdentification[5] & 0xFF)<<8) + (appIdentification[6] & 0xFF);
			int switchEvent = ((appIdentification[7] & 0xFF)<<8) + (appIdentification[8] & 0xFF);
			int	Num_Of_CardSpecificConditionRecords = (appIdentification[9] & 0xFF);//循环数量


			// Read EF_Identification, 0520: 143 bytes
			sr = cardReader.readBinary(0x0520, 143, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			SmartCardReader.CardIdentification edi=new SmartCardReader.CardIdentification(sr.data, cardType);

			StringBuilder  sbDriver = new StringBuilder();
			// Card holder part of the identification record: 78 bytes from offset 65
			byte[] identData = sr.data;
			byte[] holderData;
			// Bytes 65 to 142 of the 143-byte identification record, 78 bytes in all, form the
			// holder part. The copy needs at least 143 bytes of data, and a null record passes
			// null on.
			if (identData == null) {
				holderData = null;
			} else {
				holderData = new byte[78];
				System.arraycopy(identData, 65, holderData, 0, 78);
			}
			final SmartCardReader.CardHolderIdentification di = new SmartCardReader.CardHolderIdentification(holderData);
			// The file name is built from the first letter of the first names, the surname and the
			// card number, each passed through fileNamePart. Example: first names "Ab", surname
			// "C/D" and card number "123" give "A_C_D_123.ddd". An empty name part is skipped
			// together with its underscore.
			if (di.holderName.firstNames.length() > 0) {
				sbDriver.append(fileNamePart(di.holderName.firstNames.substring(0, 1)).concat("_"));
			}
			if (di.holderName.surname.length() > 0) {
				sbDriver.append(fileNamePart(di.holderName.surname).concat("_"));
			}
			sbDriver.append(fileNamePart(edi.cardNumber.identification).concat(".ddd"));

			// Read
			sr = cardReader.readBinary(0x0521, 53, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);

			// Read
			sr = cardReader.readBinary(0x0502, Num_Of_CardVehicleRecords*24*6, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);

			// Read
			sr = cardReader.readBinary(0x0503,  Num_Of_CardCardPlaceRecords*24*2, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			// Read
			sr = cardReader.readBinary(0x0504,  switchPlace +4, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			// Read
			sr = cardReader.readBinary(0x0505,  switchEvent * 31 +2, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			// Read
			sr = cardReader.readBinary(0x0506,  Num_Of_CardSpecificConditionRecords*10 +1, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			// Read
			sr = cardReader.readBinary(0x0507,  19, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			// Read
			sr = cardReader.readBinary(0x0508,  46, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			// Read
			sr = cardReader.readBinary(0x0522,  280, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			sr = cardReader.readBinary(0x050E,  4, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);


    		// Set DateTimes for files
			Date utcDt = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
			// getTime returns an instant, so the yyyyMMdd_HHmm stamp follows the formatter's zone,
			// which is the device default. The name becomes C_<stamp>_<driver part>.
			sbDriver.insert(0,"C_".concat(new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(utcDt)).concat("_"));
			// dttm is server time in milliseconds; it is also the timestamp given to the upload
			// queue below.
			long dttm=logger.toServerTime(System.currentTimeMillis());
			// The card field holds seconds, so milliseconds are converted before the cast.
			int iTimeStamp = (int) (dttm / 1000L);
			byte[] byteWriteData=new byte[4];
			// Timestamp as four big-endian bytes
			byteWriteData[0]=(byte) ((iTimeStamp & 0xFF000000)>>24 & 0xFF);
			// Example: 0x12345678 gives the bytes 0x12, 0x34, 0x56 and 0x78, most significant
			// first.
			byteWriteData[1]=(byte) ((iTimeStamp & 0x00FF0000)>>16 & 0xFF);
			byteWriteData[2]=(byte) ((iTimeStamp & 0x0000FF00)>>8 & 0xFF);
			byteWriteData[3]=(byte) (iTimeStamp & 0x000000FF & 0xFF);

			// This write counts as progress step 17.
			cardReader.updateBinary(byteWriteData);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));

			// The saved file is laid out as: the AES-encrypted compressed data, then what
			// wrapKeyWithRsa writes through baos_encr using the fixed public key, then the
			// compressed size as four little-endian bytes.
			try (ByteArrayOutputStream baos_encr = new ByteArrayOutputStream()) {
				BigInteger rsaModulus;
				BigInteger rsaExponent;

				rsaModulus= new BigInteger("e0f16d4915af492f20dcdb8a587ce50d8ca14684c5ff7b65e000d9c32e53c8279592030f0bc199abbec7b4bb8d5a199d7a374a67c201079a2c8b862592657a827d8645c3e945cccac4f8b13115272a88fda876d0aa8ddace4ad1f1ba8aa1fd494fe0b28a61305e92da963ad8f203eddb25ac23c141713180292066f2a9f24f9f",16);
				rsaExponent= new BigInteger("10001",16);
				CipherHelper ch=new CipherHelper();
				ch.generateAesKey();
				//Compress stream with Zlib
				ByteArrayOutputStream zlib_Compress=cardReader.compressZlib(baos.toByteArray());
				if(zlib_Compress==null){
					LogFiles.logMessage("(readDDDDriverCard) zlib_Compress == null", null);
					throw new CCIDException(this.getString(R.string.ddd_cannot_write_DDD_file));
				}
				//Store zlib Compressed file size to last bytes
				int zlib_Compress_size=zlib_Compress.size();
				//AES encrypt zlib_Compress stream to baos_encr
				ch.encryptAesStream(zlib_Compress,baos_encr);
				//Clear zlib_Compress stream
				zlib_Compress.reset();
				//Convert Aes key to RSA encrypted bytes array
				ch.wrapKeyWithRsa(baos_encr,rsaModulus,rsaExponent);
				//Convert zlib_Compress size to 4 bytes
				//Prepare buffer for writing
				ByteBuffer byteBuffer = ByteBuffer.allocate(4);
				// Example: a compressed size of 1000 (0x3E8) is written as E8 03 00 00.
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				byteBuffer.putInt(zlib_Compress_size);
				baos_encr.write(byteBuffer.array());
				//Prepare directory for DDD data
				String filePath = LogFiles.internalDir +
						AtraxKT.pathSeparator +
						"usr_data" +
						AtraxKT.pathSeparator +
						AtraxKT.serverConfig.getStandbyDriver().login +
						AtraxKT.pathSeparator +
						"ddd_files";
				// File name
				String fname =  sbDriver.toString();
				// Saving the file, the last-read preferences and the upload queue entry all depend
				// on createDirectory succeeding.
				if(appConfig.createDirectory(filePath)) {
					filePath = filePath + AtraxKT.pathSeparator + fname;
					if(!ch.saveToFile(baos_encr, filePath)) {
						throw new CCIDException(this.getString(R.string.ddd_cannot_write_DDD_file));
					}
					long sDttm=logger.toServerTime(utcDt.getTime());

					String driDriverName=di.holderName.firstNames.concat(" ").concat(di.holderName.surname);
					AppSettings settings = AtraxKT.serverConfig.getStandbyDriver();
					// The last read time and the driver name go to the preferences of the standby
					// driver; the name is encoded with DataCodec before it is stored.
					SharedPreferences sp = this.getSharedPreferences(settings.withConfigSuffix(settings.login), Context.MODE_PRIVATE);
					DataCodec dataCodec = new DataCodec(4);
					SharedPreferences.Editor editor = sp.edit();
					editor.putLong("ddd_lastRead", sDttm);
					editor.putString("ddd_lastDriver", dataCodec.encode(driDriverName));
					editor.apply();
					// The queue entry carries the server time in milliseconds, the bare file name
					// and the full path.
					MessageQueue.InstanceHolder.instance.enqueueDddCard(AtraxKT.serverConfig, dttm, fname, filePath);
				}
				sendDddStatus(dddMSG.dddRFinish, fname);
			} catch (GeneralSecurityException | IOException e) {
				LogFiles.logMessage("(readDDDDriverCard) ", e);
				throw new CCIDException(this.getString(R.string.ddd_cannot_write_DDD_file));
			}

		} finally {
			// The finally block runs on every exit: success, error or cancel. It starts
			// MainActivityTask code 9 and releases the guard before the cancel check. A thrown
			// reading-canceled error replaces any error already in flight.
			startBackgroundTask();
			fragmentDetachGuard=false;
			if(cancelRequested){
				sendDddStatus(dddMsg, "");
				throw new CCIDException(this.getString(R.string.ddd_reading_canceled));
			}
		}

	}

	/**
	 * Replaces slash, backslash and NUL with underscores, so "A/B\C" becomes "A_B_C".
	 */
	private static String fileNamePart(String part) {
		return part.replace('/', '_').replace('\\', '_').replace('\0', '_');
	}

    /**
     * Menu ids of the two detail screens; onBackPressed sends these back to pendingDeviceId.
     */
    private static final String STATUS_MENU = "STATUS_MENU";
    private static final String TACHO_DEVICE_DETAILS = "ID_TACHO_DRIVER_DETAILS";

    /**
     * Tag of the one map fragment that stays alive across screen switches.
     */
    private static final String NAVI_MENU = "MENU_ID_NAVI";

    /**
     * While a card read holds fragmentDetachGuard, this shows a reader-in-use dialog and returns.
     * Otherwise it runs MainActivityTask code 4 on a new thread.
     */
    @Override
    public final void stopKiosk() {
        if (fragmentDetachGuard) {
            new DialogHelper().showActivityDialog(this,
                    this.getString(R.string.ddd_reader_in_use),
                    3, true, true, null, this.getString(R.string.btnCLOSE_upperCase), null, null, null);
            return;
        }
        new Thread(new MainActivityTask(this, 4)).start();
    }

    /**
     * Callable from any thread. Off the main thread it posts MainActivityTask code 2 to the UI
     * thread instead of touching the dialog.
     */
    public final void dismissProgressDialog() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = null;
        } else {
            runOnUiThread(new MainActivityTask(this, 2));
        }
    }

    /**
     * Runs before onCreate. It stores the JsonHelper singleton in logger and loads the active
     * driver's settings, where activeDriver 0 means driver1 and any other value means driver2. It
     * then wraps the base context with the standby driver's language, so resources load in that
     * language.
     */
    @Override
    public final void attachBaseContext(Context base) {
        JsonHelper helper = JsonHelper.InstanceHolder.instance;
        logger = helper;
        ServerConfig serverConfig = AtraxKT.serverConfig;
        Objects.requireNonNull(helper);
        if (base != null && serverConfig != null) {
            AppSettings driver = (serverConfig.activeDriver == 0) ? serverConfig.driver1 : serverConfig.driver2;
            helper.loadSettings(base, driver.login, driver);
        }
        super.attachBaseContext(SessionProvider.wrapContext(base, AtraxKT.serverConfig.getStandbyDriver().language));
    }

    /**
     * Checks the drawer row whose key equals currentMenuId. With no adapter, an empty id or no
     * match, the checked row stays as it was.
     */
    public final void highlightSelectedItem() {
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

    /**
     * If a download is already running, this shows a dialog and starts nothing. Otherwise a
     * DownloadUpdateTask runs with the version numbers, address, size and mandatory flag.
     */
    @Override
    public final void showNotification(int major, int minor, int buildVersionCode, String appUrl, int fileSize, boolean isMandatory) {
        if (UpdateListener.isUpdateInProgress()) {
            new DialogHelper().showCustomDialog(this, null,
                    this.getString(R.string.downloadingUpdateInProgress),
                    3, true, false, null, this.getString(R.string.btnCLOSE_upperCase), null, null, null);
            return;
        }
        new LoginRequestBuilder.DownloadUpdateTask(this,
                new MainActivityBridge(this),
                major, minor, buildVersionCode, appUrl, fileSize, isMandatory)
                .execute(new ServerConfig[]{AtraxKT.serverConfig});
    }

    /**
     * Starts a WaitThread for the waiting fragment inside the map screen, but only when both
     * exist.
     */
    @Override
    public final void refreshList() {
        MapFragment mf = (MapFragment) getSupportFragmentManager().findFragmentByTag(NAVI_MENU);
        if (mf != null) {
            WaitForConnectionFragment waitFrag = mf.findSygicFragment();
            if (waitFrag != null) {
                new WaitThread(waitFrag).start();
            }
        }

    }

    /**
     * Opens a route file in the map. An empty path or format does nothing, an unreadable file
     * shows a non-critical dialog, and a readable file in any format other than ".sgc" shows a
     * critical one. For ".sgc", a missing map starts NaviMenuWaiter and switches to navigation,
     * while a present map switches only when openRouteFile returns true.
     */
    public final void openRouteFile(String abPath, String fmt, int num) {
        if (abPath != null && !abPath.isEmpty() && fmt != null && !fmt.isEmpty()) {
            String msg = "";
            boolean critical = false;
            File file = new File(abPath);
            if (!file.canRead()) {
                msg = this.getString(R.string.routeFileNotExists);
                critical = false;
            } else {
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
                    if (map == null) {
                        mapNav.new NaviMenuWaiter(abPath, fmt, num).start();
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

    /**
     * Queues removal with flag false and the server time in seconds. Without a network it runs
     * ActivityActionTask code 14 on a new thread. With a network it shows the finishing dialog and
     * runs MainActivityTask code 5 after 5000 ms.
     */
    @Override
    public final void onResumeScreen() {
        appModeHolder.enqueueRemoval(AtraxKT.serverConfig, logger.toServerTime(System.currentTimeMillis()) / 1000L, false);

        if (!logger.checkNetworkConnection(this, null)) {
            new Thread(new ActivityActionTask(this, logger, 14)).start();
        } else {
            showProgressSafely(getString(R.string.finishing_tasks));
            new Handler().postDelayed(new MainActivityTask(this, 5), 5000L);
        }
    }

    /**
     * Code 10 re-checks GPS and Play services. Code 4 comes back from the document explorer
     * started by showMenuFragment, after which the screen shown before documents is selected
     * again.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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

    /**
     * Checks run in order: an open drawer closes; the two detail screens go back to
     * pendingDeviceId; the home screen asks to close the app; orders with back stack entries pops
     * one entry; any other screen returns home. Example: on MESSAGES with home DASHBOARD, back
     * selects DASHBOARD through selectMenuItem.
     */
    @Override
    public final void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawers();
        else if (currentMenuId.equals(TACHO_DEVICE_DETAILS)
                || currentMenuId.equals(STATUS_MENU)) {
            showMenuFragment(pendingDeviceId, null);
        } else if (cardFilePrefix.equals(currentMenuId)) {
            confirmCloseApp();
        } else if ("MENU_ID_ORDERS".equals(currentMenuId) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
        } else {
            showMessage(cardFilePrefix);
        }
    }

    public boolean actionReceiverRegistered;

    /**
     * The order of setup matters. Night mode is set before super.onCreate so the theme applies,
     * the toolbar is found before it is set up, refreshMenu builds cardAdapter before updateBadges
     * reads it, and the counters are loaded just before the first badge update.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Full setup runs only for intents carrying the "fromInternal" extra. Any other intent,
        // null included, clears mainActivityActive and finishes.
        Intent intent = getIntent();
        if (intent != null) {
            intent.hasExtra(ServiceNotifications.extraNotificationId);
            if (intent.hasExtra("fromInternal")) {
                appModeHolder = MessageQueue.InstanceHolder.instance;
                // With both flags false, this only applies the night mode; nothing is recreated.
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
                if (AtraxKT.serverConfig.getStandbyDriver().permissions.locationEnabled && LocationTracker.hasGpsFeature(this)) {
                    // GPS is checked only for drivers with location enabled, on devices that have
                    // a GPS feature. YES goes to DialogActionListener code 1, and the other two
                    // slots go to ActivityActionTask code 3 through DelayedClickListener.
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
                    xChecker.ensureBackgroundPopupsAllowed(this);
                }
                // update connection status
                updateConnectionStatus(AtraxKT.serverConfig.online.get());
                // start service
                final Intent start_intent = new Intent(getBaseContext(), Foreground_Service.class);
                start_intent.putExtra("login",AtraxKT.serverConfig.getStandbyDriver().login);
                // The service is started with the standby login and then bound. serviceConnection
                // is kept so that the stop paths can unbind it.
                startService(start_intent);
                serviceConnection = new MainServiceConnection(this);
                bindService(new Intent(getBaseContext(), Foreground_Service.class),
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
                // Its action is sessionId, the same string the USB receiver filter registers
                // below.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(sessionId), 0);
                // USB connection
                cardReader = new SmartCardReader(this, (UsbManager) getSystemService(USB_SERVICE), permissionIntent);
                cardReader.connectToReader();
                // finishRequested starts out matching a reader already plugged in at launch.
                finishRequested = cardReader.readerConnected;
                // notification button
                View notificationsBtn = toolbar.findViewById(R.id.notification_button);
                // The notification button is shown when messages or orders are enabled, and hidden
                // only when both are off.
                if(!AtraxKT.serverConfig.getStandbyDriver().permissions.messagesEnabled &&
                   !AtraxKT.serverConfig.getStandbyDriver().permissions.ordersEnabled ) {
                    notificationsBtn.setVisibility(View.GONE);
                } else {
                    notificationsBtn.setVisibility(View.VISIBLE);
                    notificationsBtn.setOnClickListener(new MenuClickListener(this, 1));
                }
                // driver(s) spinner
                List<ListItem> driversList = new ArrayList<>();
                int driversLoggedIn = AtraxKT.serverConfig.driversLoggedIn;
                AppSettings mainUser = AtraxKT.serverConfig.getStandbyDriver();
                String activeDriverName = mainUser.firstName + " " + mainUser.lastName;
                updateDrawerHeader(activeDriverName, mainUser);
                deviceManager = new ListItem(0, activeDriverName);
                driversList.add(deviceManager);
                AppCompatImageView spinnerImage = toolbar.findViewById(R.id.driverDropDownArrow);
                // load second driver settings
                if (driversLoggedIn > 1) {
                    AppSettings secondUser = AtraxKT.serverConfig.getActiveDriver();
                    logger.loadSettings(this, secondUser.login, secondUser);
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
                if (driversLoggedIn > 1) {
                    spinner.setOnItemSelectedListener(new DriverSwapSpinnerListener(this));
                }
                else {
                    spinner.setEnabled(false);
                }
                // card status
                cardStatusInfo = new CardStatus();
                SharedPreferences prefs = getSharedPreferences("common_cfg", MODE_PRIVATE);
                // Both values default to 0 when nothing was saved; updateCardStatus writes these
                // same keys.
                cardStatusInfo.cardStatus = prefs.getInt("cardStartStop_Status", 0);
                cardStatusInfo.cardStatusDateTime = prefs.getLong("cardStartStop_DateTime", 0L);
                // read stored messages
                if (AtraxKT.serverConfig.getStandbyDriver().permissions.messagesRecipientEnabled) {
                    MessageStorage messageStorage = new MessageStorage();
                    pendingMessages = messageStorage.getMessages();
                    // nothing stored, so run the background task
                    if (pendingMessages == null) {
                        MainActivityTask task = new MainActivityTask(this, 1);
                        new Thread(task).start();
                    }
                }
                // card controller for actual status of driver
                StatusStore storedStatuses = new StatusStore();
                List<OrderItem> statusList = storedStatuses.loadStatusesFromFile(true);
                // An empty or missing status file leaves dialogHelper null, which skips the
                // automatic driver card start later on.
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
                menuButton.setTag(menuDrawerId);
                menuButton.setOnClickListener(new MenuClickListener(this, 2));
                // drawer setup
                refreshMenu(true);
                // menu listview setup
                listView.setTextFilterEnabled(false);
                listView.setOnItemClickListener(new MenuItemClickListener(this));
                // huawei protected apps
                if (savedInstanceState == null) {
                    Main_Activity host = this;
                    // Only on a first create, on the manufacturer named here, and only when its
                    // protected-apps activity resolves, a dialog asks the user to enable the app
                    // there, unless they chose earlier not to see it again. The checkbox writes
                    // into neverShowAgain, which DialogClickListener receives.
                    if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                        SharedPreferences prefs2 = getSharedPreferences("common_cfg", MODE_PRIVATE);
                        boolean neverShowStartupHuaweiDialog = prefs2.getBoolean("huaweiProtAppList", false);
                        Intent protAppsIntent = new Intent();
                        protAppsIntent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                        boolean isProtAppsExists = !getPackageManager().queryIntentActivities(protAppsIntent,PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
                        if (!neverShowStartupHuaweiDialog && isProtAppsExists) {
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
                            AppCompatCheckBox checkBox = dialogHelperExt.dialogView.findViewById(R.id.dialog_checkBox);
                            checkBox.setVisibility(View.VISIBLE);
                            checkBox.setText(getString(R.string.dontShowAgain));
                            checkBox.setOnCheckedChangeListener(new WifiToggleListener(neverShowAgain, 1));
                        }
                    }
                } else {
                    boolean haveTachoData = AtraxKT.serverConfig.getStandbyDriver().tachoData.haveTachoData;
                }
                // adjust bottom nav bar layout
                bottomNavigation = new BottomNavigationBar(this, AtraxKT.serverConfig, findViewById(R.id.bottomNavigationBar));
                // set default selected item based on current fragment
                bottomNavigation.selectTab(BottomNavigationBar.menuIdToIndex(cardFilePrefix));
                // set external click listener
                bottomNavigation.externalClickListener = new NavigationClickListener(this);
                // listener of view layout changes
                final boolean firstCreate = savedInstanceState == null;
                View rootView = getWindow().getDecorView().getRootView();
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this, rootView, firstCreate));
                // load messages
                AtraxKT.counters = Messages_helper.readCounters();
                // updateBadges needs both AtraxKT.counters, loaded just above, and cardAdapter,
                // built by refreshMenu.
                updateBadges();
                // register tacho data listener
                if (buildMenuPermissions(AtraxKT.serverConfig).permissions.dddFilesEnabled) {
                    // The filter takes the private sessionId action for the reader's permission
                    // result, the system attach and detach actions, and the app's own attach
                    // action.
                    IntentFilter filter = new IntentFilter(sessionId);
                    filter.addAction(sessionId);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    filter.addAction(usbAttachAction);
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
                LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filterBrReceiver);
                actionReceiverRegistered = true;
                pollRunnable = new ProtocolHandler(this);
                // some background update of data
                backgroundTask = new MainActivityTask(this, 3);
                // pollRunnable first runs one second after setup.
                uiHandler.postDelayed(pollRunnable, 1000L);
                Intent current_intent = getIntent();
                // setKioskFlags adds this extra before recreate, so a successful settings change
                // shows a short Snackbar on the new instance.
                if (current_intent != null && current_intent.hasExtra("showConfigChangeMsg"))
                    Snackbar.make(findViewById(R.id.viewContainer), getString(R.string.changesHasBeenSuccesfullyMade), 0).show();
                // automatic driver card start on login
                if (AtraxKT.serverConfig.getStandbyDriver().permissions.drivercardEnabled) {
                    OrderItem driverCard = this.dialogHelper;
                    // Auto-start needs the stored entry to ask for a start on login without
                    // automatic start. The controller's own settings are checked the same way, and
                    // recordEvent runs only when showDriverCardStartedDialog returns true.
                    if (driverCard != null && driverCard.startAutomaticallyOnLogin && !driverCard.startAutomatically) {
                        DriverCardController driver_controller = new DriverCardController(this, driverCard);
                        if (AtraxKT.serverConfig.getStandbyDriver().permissions.drivercardEnabled) {
                            OrderItem controllerCard = driver_controller.settings;
                            if (controllerCard != null
                                    && controllerCard.startAutomaticallyOnLogin
                                    && !controllerCard.startAutomatically
                                    && driver_controller.showDriverCardStartedDialog()) {
                                driver_controller.recordEvent();
                            }
                        }
                    }
                }
                // channels
                AppEvents channelHolder = AppEvents.getInstance();
                // Both channels start with this activity, and then a notification intent that
                // launched it is handled.
                channelHolder.getChannel("CHANNEL_DIALOG_MESSAGES").start(this, new MessageChannelListener(this));
                channelHolder.getChannel("CHANNEL_RUNNABLES").start(this, RunnablesChannelListener.INSTANCE);
                handleMessageIntent(current_intent);
                return;
            }
        }
        super.onCreate(savedInstanceState);
        AtraxKT.mainActivityActive = false;
        finish();
    }

    /**
     * Saves the system screen timeout and applies the driver's own. With Knox available and its
     * profile applied, the value comes from SystemManager and is multiplied by 1000, so a refused
     * call gives 60000. Otherwise it is read from SCREEN_OFF_TIMEOUT, defaulting to 60000 ms.
     * onPause restores the saved value.
     */
    @Override
    public final void onResume() {
        super.onResume();
        int bTOS;
        ServerConfig sessionState = AtraxKT.serverConfig;
        Objects.requireNonNull(logger);
        if (KnoxPolicyManager.knoxSdkAvailable && AtraxKT.knoxProfileApplied) {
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
                bTOS = 60;
                exc.toString();
            }
            bTOS = (int) (bTOS * 1000L);
        } else {
            bTOS = 60000;
            try {
                bTOS = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            } catch (Settings.SettingNotFoundException e) {
            }
        }
        sessionState.backlightTimeSystemBackup = bTOS;
        JsonHelper logger = this.logger;
        int offset = sessionState.getStandbyDriver().backlightTimeOffset;
        Objects.requireNonNull(logger);
        int[] backlightTimes = FileTypes.backlightTimes;
        // An offset at or past the end of backlightTimes falls back to 60000 ms; offset 0 takes
        // the first entry.
        logger.setScreenTimeout(this, (offset < backlightTimes.length ? backlightTimes[offset] : 60000));
        final Intent startingIntent = getIntent();
        if(startingIntent != null) {
            final String MESSAGES = "MENU_ID_MESSAGES";
            final String ORDERS = "MENU_ID_ORDERS";
            // The extra is removed before navigating, so a later resume with the same intent does
            // not switch screens again. Messages win when both extras are present.
            if (startingIntent.hasExtra(MESSAGES)) {
                startingIntent.removeExtra(MESSAGES);
                showMessage(MESSAGES);
            } else if (startingIntent.hasExtra(ORDERS)) {
                startingIntent.removeExtra(ORDERS);
                showMessage(ORDERS);
            }

            // A USB attach that launched or resumed the activity is sent again as usbAttachAction,
            // with the same device extra, so the USB receiver handles it as an attach.
            if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(startingIntent.getAction())) {
                final Parcelable usbDevice = startingIntent.getParcelableExtra("device");
                final Intent intentToSend = new Intent(usbAttachAction);
                intentToSend.putExtra("device", usbDevice);
                sendBroadcast(intentToSend);
            }
        }
    }

    /**
     * A non-empty uuid is written as text to temp/routeFile.sgc and opened as a ".sgc" route with
     * num 1; a failed save does nothing. A null or empty one navigates to the callback point
     * instead.
     */
    @Override
    public final void addItem(String uuid, final MapNavigator.GeoPoint callback) {
        String filepath = null;
        if (uuid != null && !uuid.isEmpty()) {
            if(!uuid.isEmpty()) {
                String dir = (LogFiles.internalDir.concat(AtraxKT.pathSeparator)).concat("temp").concat(AtraxKT.pathSeparator);
                ConfigStore.InstanceHolder.INSTANCE.createDirectory(dir);
                String filePath = (dir.concat("routeFile")).concat(".sgc");
                if (ConfigStore.InstanceHolder.INSTANCE.saveFile_String(filePath, uuid)) {
                    filepath = filePath;
                }
            }
            if (filepath != null) {
                this.openRouteFile(filepath, ".sgc", 1);
            }
        } else {
                new MapNavigator(this).navigateToPoint(callback, null);
        }
    }

    /**
     * Fills the drawer header with the name, the plate (hidden when empty) and initials taken from
     * the first letters of the first and last names, each skipped when empty. Example: "Xy" and
     * "Zw" give "XZ". It also wires the drawer logout button to MenuClickListener code 0.
     */
    public final void updateDrawerHeader(String driverName, AppSettings driver) {
        NavigationView navigationView = this.findViewById(R.id.navigation_view);
        AppCompatTextView driverNameView = navigationView.findViewById(R.id.driverName);
        driverNameView.setText(driverName);
        AppCompatTextView driverCarPlateView = navigationView.findViewById(R.id.driverCarPlateNo);
        if (driver.carPlateNo.isEmpty()) {
            driverCarPlateView.setVisibility(View.GONE);
        } else {
            driverCarPlateView.setVisibility(View.VISIBLE);
            driverCarPlateView.setText(driver.carPlateNo);
        }
        TextView profileIconTextView = navigationView.findViewById(R.id.profile_icon_text);
        String fn = "";
        if (driver.firstName.length() > 0) fn = driver.firstName.substring(0, 1);
        if (driver.lastName.length() > 0) fn = fn.concat(driver.lastName.substring(0, 1));
        profileIconTextView.setText(fn);
        View backButton = findViewById(R.id.btnDrawerLogout);
        backButton.setOnClickListener(new MenuClickListener(this, 0));
    }

    /**
     * Queues removal with flag true and the server time in seconds. With a network it shows the
     * finishing dialog and runs MainActivityTask code 0 after 5000 ms; without one it closes at
     * once.
     */
    public final void finishTasksThenExit() {
        ActivationHelper.HttpResult code = null;
        this.appModeHolder.enqueueRemoval(AtraxKT.serverConfig, this.logger.toServerTime(System.currentTimeMillis()) / 1000L, true);
        if (this.logger.checkNetworkConnection(this, code)) {
            showProgressSafely(getString(R.string.finishing_tasks));
            new Handler().postDelayed(new MainActivityTask(this, 0), 5000L);
        } else {
            closeApplication();
        }
    }

    /**
     * msg is used only by dddFinishing, dddRFinish, dddProgress and dddError; the other statuses
     * send a boolean. The broadcast stays local to the app.
     */
    public final void sendDddStatus(Main_Activity.dddMSG status, String msg){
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
        LocalBroadcastManager.getInstance(this).sendBroadcast(ddd_msg);
    }

    /**
     * Opens the message card widget only for a notification intent whose messageType is
     * "messageChat". Both onCreate and onNewIntent call it.
     */
    public final void handleMessageIntent(Intent intent) {
        if (intent == null) return;
        if (intent.hasExtra(ServiceNotifications.extraNotificationId)
                && "messageChat".equals(intent.getStringExtra("messageType"))) {
            WidgetNotifier.openFromNotification(this, R.id.widget_messageNotifyCard);
        }
    }

    /**
     * Returns a fresh AppSettings, so changing its permissions never touches the driver's own. In
     * simple mode, only the statuses flag and the two message flags come from the driver; driver
     * card, settings and about are forced on and the rest off. Advanced mode copies the driver's
     * flags but still forces settings and about on. Example: simple mode with DDD files allowed
     * gives dddFilesEnabled false, so there is no DDD row and USB events are ignored.
     */
    public final AppSettings buildMenuPermissions(ServerConfig sessionState) {
        AppSettings driver = new AppSettings(SessionProvider.getDefaultLanguage());
        FeatureFlags ps = sessionState.getStandbyDriver().permissions;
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

    /**
     * Selects label through the drawer as a row click.
     */
    @Override
    public final void removeShortcut(String label) {
        showMessage(label);
    }

    /**
     * True while the card reader is known to be connected.
     */
    @Override
    public final boolean isKioskActive() {
        return finishRequested;
    }

    /**
     * Replaces any shown dialog with a new spinner that cannot be cancelled. Main thread only;
     * showProgressSafely handles other threads.
     */
    public final void showProgress(String text) {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(text);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * True while readDDDDriverCard holds the guard.
     */
    @Override
    public final boolean isLocked() {
        return fragmentDetachGuard;
    }

    /**
     * Returns the adapter's own list, not a copy, so changes appear after notifyDataSetChanged.
     */
    @Override
    public final ArrayList<DrawerMenuAdapter.MenuItem2> getAppList() {
        return cardAdapter.items;
    }

    public final void showMessage(String message) {
        selectMenuItem(message, false, null);
    }

    /**
     * Asks a running card read to stop at its next check and reports dddFinishing; the read then
     * reports dddReadStop and throws the canceled error.
     */
    @Override
    public final void clearState() {
        cancelRequested = true;
        sendDddStatus(dddMSG.dddFinishing, "");
    }

    /**
     * Sets the home screen id used by onBackPressed and by empty ids in showMenuFragment; no
     * screen changes now.
     */
    @Override
    public final void launchApp(String configFile) {
        cardFilePrefix = configFile;
    }

    /**
     * Off the main thread, this posts ActivityActionTask code 4 with the text to the UI thread.
     */
    public final void showProgressSafely(final String txt) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showProgress(txt);
        } else {
            runOnUiThread(new ActivityActionTask(this, txt, 4));
        }
    }

    /**
     * Applies the driver's night mode through AppCompatDelegate. Auto mode uses -1 (follow the
     * system) from API 28 and 0 below it; otherwise 1 (never night) is used for nightMode_DayNight
     * and 2 (always night) for the rest. With b true the activity is recreated, and m also adds
     * showConfigChangeMsg so the new instance shows a Snackbar.
     */
    @Override
    public final void setKioskFlags(boolean b, boolean m) {
        final AppSettings settings = AtraxKT.serverConfig.getStandbyDriver();
        if (settings.nightModeAuto) {
            AppCompatDelegate.setDefaultNightMode(Build.VERSION.SDK_INT >= 28 ? -1 : 0);
        } else {
            if (settings.nightMode_DayNight) {
                AppCompatDelegate.setDefaultNightMode(1);
            } else {
                AppCompatDelegate.setDefaultNightMode(2);
            }
        }
        if (b) {
            if (m) {
                getIntent().putExtra("showConfigChangeMsg", true);
            }
            recreate();
        }
    }

    /**
     * Runs MainActivityTask code 9 on a new thread; readDDDDriverCard calls it from its finally
     * block after every read attempt.
     */
    public final void startBackgroundTask() {
        Thread thread = new Thread(new MainActivityTask(this, 9));
        thread.start();
    }

    /**
     * Unbinds only while bound, then always sends the STOP_SERVICE action through startService.
     */
    public final void stopForegroundService() {
        if (serviceBound && serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
            serviceBound = false;
        }
        Intent intent = new Intent(getBaseContext(), Foreground_Service.class);
        intent.setAction("pl.renrovel.atrax_kt_mobile.STOP_SERVICE");
        startService(intent);
    }

    /**
     * Only the status word is coloured: green when online, red when offline. Offline adds the
     * in-progress text uncoloured. The start drawable, when present, is tinted with the same
     * colour using SRC_IN.
     */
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
        spannableString.setSpan(new ForegroundColorSpan(color), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final AppCompatTextView connectionStatus = toolbar.findViewById(R.id.connectionStatus);
        final Drawable[] drawables = connectionStatus.getCompoundDrawablesRelative();
        final Drawable startDrawable = drawables[0];
        if (startDrawable != null) {
            ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            startDrawable.setColorFilter(filter);
        }
        connectionStatus.setText(spannableString);
    }

    /**
     * Shows the bottom bar only for the listed screens, judged by currentMenuId; every other id
     * hides it.
     */
    public final void updateNavigationBarVisibility() {
        boolean shouldShow;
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

    /**
     * setIntent makes the new intent the one onResume reads, so its screen extras and any USB
     * attach are handled there.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleMessageIntent(intent);
    }

    /**
     * Puts back the system timeout that onResume saved.
     */
    @Override
    public final void onPause() {
        super.onPause();
        logger.setScreenTimeout(this, AtraxKT.serverConfig.backlightTimeSystemBackup); // Restore the system backlight time
    }

    /**
     * Stops queued work first and sets cancelRequested, so a running card read stops at its next
     * check. It then unregisters both receivers, unbinds and broadcasts
     * ACTION_KNOX_CLOSE_KNOX_ACTIVITY. Knox state is cleared only after an exit path has set busy.
     */
    @Override
    public final void onDestroy() {
        String.format("onDestroy: is finishing: %s", Boolean.valueOf(isFinishing()));
        FeedbackPlayer.getInstance(this).cancelPending();
        uiHandler.removeCallbacks(pollRunnable);
        uiHandler.removeCallbacks(backgroundTask);
        cancelRequested = true;
        if (autoSave) {
            BroadcastReceiver registeredReceiver = this.receiver;
            if (registeredReceiver != null) {
                unregisterReceiver(registeredReceiver);
            }
        }
        if (actionReceiverRegistered && actionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        }
        if (serviceBound && serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
            serviceBound = false;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_KNOX_CLOSE_KNOX_ACTIVITY"));
        super.onDestroy();
        if (busy) {
            AtraxKT.clearKnox();
        }
    }

    public boolean resumePending;

    /**
     * Moves the spinner back to the standby driver's entry; DriverSwapClickListener calls this
     * before dismissing its dialog.
     */
    public final void restoreDriverSwapSelection() {
        AppCompatSpinner spinner = toolbar.findViewById(R.id.driverSwapSpinner);
        if (deviceManager == null) return;
        spinner.setSelection(deviceManager.position);
    }

    /**
     * Logout exit: turns Wi-Fi off under privateAPN, stops the service, clears the logged-in
     * drivers in memory and in storage, hides the widget and finishes. Unlike the exit broadcast,
     * it does not end the process.
     */
    public final void closeApplication() {
        if (AtraxKT.serverConfig.privateAPN && getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            WifiManager wifiManager = (WifiManager)(getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            wifiManager.setWifiEnabled(false);
        }

        busy = true;

        FeedbackPlayer.getInstance(this).cancelPending();

        stopForegroundService();

        AtraxKT.serverConfig.driversLoggedIn = 0;
        logger.saveLoggedDrivers(this, null);

        OverlayWidget.hideWidget(this);

        dismissProgressDialog();
        AtraxKT.usbReceiverRegistered = false;

        finish();
    }

    /**
     * Logs out from the relogin dialog. It clears the saved drivers, waits for the service to
     * stop, then finishes and opens the login screen with fromInternal and forceLoginPage.
     */
    public final class LogoutClickListener implements View.OnClickListener {
        public final DialogHelper owner;

        public LogoutClickListener(DialogHelper owner) {
            this.owner = owner;
        }

        @Override
        public final void onClick(View v) {

            owner.dismiss();

            logger.saveLoggedDrivers(Main_Activity.this, null);
            AtraxKT.serverConfig.driversLoggedIn = 0;

            showProgressSafely(getString(R.string.finishing_tasks));
            long started = SystemClock.elapsedRealtime();
            // wait up to 10 s for the foreground service to stop
            while(true) {
                // Polls every 100 ms and gives up after 10000 ms. Example: a service that stops
                // after 350 ms is seen as stopped after about four sleeps. The loop runs inside
                // onClick, on the main thread.
                if (logger.isServiceRunning(Foreground_Service.class, Main_Activity.this)) {
                    logger.sleepSafely(100);
                    if (SystemClock.elapsedRealtime() - started > 10_000) break; else continue;
                }

                break;
            }
            dismissProgressDialog();

            finish();
            Intent i = new Intent(Main_Activity.this, Login_Screen_Activity.class);
            i.putExtra("fromInternal", true);
            i.putExtra("forceLoginPage", true);
            startActivity(i);
        }
    }

    /**
     * Restores the spinner to the standby driver and closes the dialog.
     */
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

    /**
     * Closes the dialog, then runs ActivityActionTask code 5 with the chosen driver entry on a new
     * thread.
     */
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
            new Thread(
                    new ActivityActionTask(Main_Activity.this, swapData, 5)
            ).start();
        }
    }

    /**
     * Stores the new card status in memory, on the menu item's colour index and in common_cfg with
     * a server-time stamp. It then rebuilds the title and caption through refreshCardStatusMenu
     * and redraws the drawer.
     */
    public final void updateCardStatus(DrawerMenuAdapter.MenuItem2 item, int nowStatus) {

        cardStatusInfo.cardStatus = nowStatus;
        item.colorIndex = nowStatus;


        // czas stanu karty trzymamy w czasie serwera
        cardStatusInfo.cardStatusDateTime = logger.toServerTime(System.currentTimeMillis());

        SharedPreferences.Editor editor = getSharedPreferences("common_cfg", MODE_PRIVATE).edit();

        editor.putInt("cardStartStop_Status", cardStatusInfo.cardStatus);
        editor.putLong("cardStartStop_DateTime", cardStatusInfo.cardStatusDateTime);

        editor.apply();

        refreshCardStatusMenu(cardStatusInfo);
        item.title = cardStatusInfo.cardStatusMenuTitle;
        item.caption = cardStatusInfo.cardStatusDateTimeMenuCaption;

        cardAdapter.notifyDataSetChanged();
    }


    @Override
    public final void restoreState(Bundle extras) {
        // Opens the orders screen through a row click, handing extras to its menu item.
        selectMenuItem("MENU_ID_ORDERS", false, extras);
    }

    @Override
    public final void reload() {
        // Shows the driver card screen directly, without going through the drawer selection.
        showMenuFragment("STATUS_DRIVER_CARD", null);
    }

    /**
     * Rebuilds the drawer menu without changing the start screen, then checks the row of the
     * screen shown now.
     */
    @Override
    public final void checkState() {
        // refreshMenu(false) keeps the home id when the start screen is in the menu, but still
        // resets both ids to the second row when it is not. selectMenuItem then only checks the
        // row.
        refreshMenu(false);
        selectMenuItem(currentMenuId, true, null);
    }

    /**
     * Sets the title and caption strings for status 0, status 1 and every other value, and returns
     * false only for a null status. Example: status 5 takes the third pair.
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
