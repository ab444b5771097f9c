package pl.renrovel.jatrax_kt_mobile.activities;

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
import app.ui.DriverCard;
import app.ui.DrawerMenuAdapter;
import app.ui.FileUtils;
import app.ui.KioskScreen;
import app.ui.ListItem;
import app.ui.MainServiceConnection;
import core.PendingMessage;
import app.ui.MessageQueue;
import app.ui.BottomNavigationBar;
import app.ui.SmartCardReader;
import app.ui.AppHelper;
import app.ui.ProtocolHandler;
import java.util.List;
import java.util.UUID;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class Main_Activity extends BaseClass implements KioskScreen{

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

	public static volatile boolean fragmentDetachGuard = false;

	public static final String usbAttachAction = "pl.renrovel.atrax_kt_mobile".concat("KT4_ACTION_USB_DEVICE_ATTACHED");

	public static String readerStatus = "";
	public static String pendingDeviceId  = "";
	public String cardFilePrefix;

	public boolean busy;
    public volatile int navigationState;

	public ProgressDialog progressDialog;


	public ListView listView;
	public AppCompatImageView menuButton;
	public Toolbar toolbar;


	public DrawerLayout drawerLayout;


    public ListItem deviceManager;
    public BottomNavigationBar bottomNavigation;


    public MessageQueue appModeHolder;

    public SmartCardReader cardReader;

    public AppHelper logger;

    public DriverCard dialogHelper;
    public DrawerMenuAdapter cardAdapter;
    public CardStatus cardStatusInfo;


    public ProtocolHandler pollRunnable;

    public List<PendingMessage> pendingMessages;
    public MainActivityTask backgroundTask;


    public volatile boolean cancelRequested;
    public volatile boolean finishRequested;
    public boolean autoSave;
    public boolean keepScreenOn;

    /**
     * Random per activity instance, so each new instance gets a different id.
     */
    public final String sessionId = UUID.randomUUID().toString();
    public final Handler uiHandler = new Handler();
    public final FileUtils appConfig = FileUtils.Holder.INSTANCE;

    public boolean serviceBound = false;
    public MainServiceConnection serviceConnection = null;

    // Tracks USB card reader attach/detach while DDD files are enabled
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The whole receiver is a no-op unless the permissions built from the server config
            // enable DDD files, so reader state is not touched at all otherwise.
            if ( !buildMenuPermissions(AtraxKT.serverConfig).permissions.dddFilesEnabled )
                 return;
            final String action = intent.getAction();
            // The platform attach broadcast and this app's own attach action are handled the same
            // way, so either one triggers a reader re-check.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) ||
                usbAttachAction.equals(action)) {
                cardReader.refreshReaderState();
                // Any USB device raises an attach broadcast, so a status is sent only if the
                // refresh actually found a connected reader.
                if (cardReader.readerConnected) {
                    // finishRequested is volatile, so other threads see this change. It is set on
                    // reader connect and cleared on detach.
                    finishRequested = true;
                    sendDddStatus(dddMSG.dddReaderConn,"");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // The connection is closed before the disconnect status is sent.
                cardReader.closeConnection();
                finishRequested = false;
                sendDddStatus(dddMSG.dddReaderDisc,"");
            }
        }
    };
}
