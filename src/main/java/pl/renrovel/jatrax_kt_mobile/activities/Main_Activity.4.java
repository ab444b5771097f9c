package pl.renrovel.jatrax_kt_mobile.activities;

import android.widget.ListView;
import app.ui.DriverAccount;
import app.ui.DrawerMenuAdapter;
import app.ui.DrawerMenuAdapter.AppItem;
import app.ui.KioskScreen;
import java.util.ArrayList;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class Main_Activity extends BaseClass implements KioskScreen {

    /**
     * Static, so every instance sees the same value. It is always assigned together with
     * startScreenId.
     */
    public static String cardFilePrefix = "";
    public String startScreenId;
    public ListView listView;
    public DrawerMenuAdapter cardAdapter;

    /**
     * Builds the drawer menu from the user's permissions and picks the screen to select:
     * the configured start screen if it is in the menu, otherwise the second entry.
     */
    public final void refreshMenu(boolean selectStart) {
        DriverAccount d = buildMenuPermissions(AtraxKT.sessionState);
        ArrayList<AppItem> root_card_menu = new ArrayList<>();
        // Menu order is insertion order. Dashboard is always at index 0.
        root_card_menu.add(new AppItem("MENU_ID_DASHBOARD", R.drawable.home,
                getString(R.string.menu_dashboard), 0));

        if (d.permissions.sygicMapsEnabled)
            root_card_menu.add(new AppItem("MENU_ID_NAVI", R.drawable.navi,
                    getString(R.string.menu_navigation), 0));

        if (d.permissions.messagesEnabled)
            root_card_menu.add(new AppItem("MENU_ID_MESSAGES", R.drawable.chat27,
                    getString(R.string.menu_communication), AtraxKT.userSession.getUnreadMessageCount()));

        if (d.permissions.ordersEnabled)
            root_card_menu.add(new AppItem("MENU_ID_ORDERS", R.drawable.order27,
                    getString(R.string.menu_orders), AtraxKT.userSession.pendingItems().size()));

        if (d.permissions.trailerLock)
            root_card_menu.add(new AppItem("MENU_ID_BT_CONSOLE_S", R.drawable.lock_unlocked,
                    getString(R.string.menu_trailerLock), 0));

        if (d.permissions.acceptanceReport)
            root_card_menu.add(new AppItem("MENU_ID_ACCEPTANCE_REPORT", R.drawable.acceptance_protocol,
                    getString(R.string.acceptanceProtocol), 0));

        if (d.permissions.documentsEnabled)
            root_card_menu.add(new AppItem("MENU_ID_DOCUMENTS", R.drawable.docs27,
                    getString(R.string.menu_documents), 0));

        if (d.permissions.dddFilesEnabled)
            root_card_menu.add(new AppItem("MENU_ID_DDD_FILES", R.drawable.ddd,
                    getString(R.string.menu_DDDFiles), 0));

        if (d.permissions.showETollSent)
            root_card_menu.add(new AppItem("MENU_ID_SHOW_ETOLL_SENT_ID_S", R.drawable.credit_card,
                    getString(R.string.menu_idBusinessETollSENT), 0));

        root_card_menu.add(new AppItem("MENU_ID_WIFI_MANAGER_S", R.drawable.wifi,
                getString(R.string.menu_wifiManager), 0));

        if (d.permissions.settingsEnabled)
            root_card_menu.add(new AppItem("MENU_ID_SETTINGS", R.drawable.settings,
                    getString(R.string.menu_settings), 0));

        root_card_menu.add(new AppItem("MENU_ID_UPDATE", R.drawable.download27,
                getString(R.string.update), 0));

        if (d.permissions.aboutEnabled)
            root_card_menu.add(new AppItem("MENU_ID_ABOUT", R.drawable.about27,
                    getString(R.string.menu_about), 0));

        boolean isExisted = false;
        for (AppItem a : root_card_menu) {
            // A start screen that is null or absent from the filtered menu never matches here.
            if (a.key.equals((AtraxKT.sessionState.getSession().startScreen))) {
                isExisted = true;
                if (selectStart)
                    cardFilePrefix = startScreenId = AtraxKT.sessionState.getSession().startScreen;
                break;
            }
        }
        // Dashboard, Wi-Fi manager and Update are always added, so the list holds at least three
        // entries and this size check always passes. The fallback takes index 1, the first entry
        // after Dashboard, and it applies even when selectStart is false.
        if (!isExisted && root_card_menu.size() > 1)
            cardFilePrefix = startScreenId = root_card_menu.get(1).key;

        // An existing adapter gets the new list, and setAdapter is called again in both cases.
        if (cardAdapter == null)
            cardAdapter = new DrawerMenuAdapter(this, root_card_menu);
        else
            cardAdapter.items = root_card_menu;
        listView.setAdapter(cardAdapter);
    }

}
