package pl.renrovel.jatrax_kt_mobile.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.ui.AboutFragment;
import app.ui.BottomNavigationBar;
import app.ui.BtLockFragment;
import app.ui.DashboardFragment;
import app.ui.DddFilesFragment;
import app.ui.DriverCardFragment;
import app.ui.KioskScreen;
import app.ui.LoginFlowHandler;
import app.ui.MapFragment;
import app.ui.Message3;
import app.ui.MessagesFragment;
import app.ui.OrderItemBase;
import app.ui.OrdersV2ListFragment;
import app.ui.SettingsFragment;
import app.ui.SignatureFragment;
import app.ui.StatusFragment;
import app.ui.TachoFragment;
import app.ui.TempsPreviewFragment;
import app.ui.UpdateFragment;
import app.ui.WifiListFragment;
import java.util.ArrayList;
import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;

public class Main_Activity extends BaseClass
        implements KioskScreen {
    // State flags
    public volatile boolean cancelRequested = false;
    public boolean navigationPending = false;

    public static volatile boolean fragmentDetachGuard = false;

    public volatile int navigationState = 0;

    // Messages handed to the messages screen
    public List<Message3> pendingMessages;

    // Menu id shown when an empty one is requested
    public String cardFilePrefix;
    public ProgressDialog progressDialog;

    // USB device-attached action string
    public static final String usbAttachedAction = "pl.renrovel.atrax_kt_mobile" + "KT4_ACTION_USB_DEVICE_ATTACHED";

    // menu id shown before the current one
    public static String pendingDeviceId = "";
    // menu id shown now
    public static String previousMenuId = "";

    public BottomNavigationBar bottomNavigation;
    public AppCompatImageView menuButton;

    public final void showMenuFragment(String menuId, Bundle bundle)
    {
        if (menuId == null) return;

        // ── Resolve menuId ────────────────────────────────────────────────────
        if (menuId.isEmpty()) menuId = cardFilePrefix;

        // ── Check if target fragment already exists ───────────────────────────
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(menuId);
        Fragment existingNavi = getSupportFragmentManager().findFragmentByTag("MENU_ID_NAVI");

        // ── Track navigation history ──────────────────────────────────────────
        pendingDeviceId = previousMenuId;
        // History is shifted even when the target is already visible, so asking for the same
        // screen twice leaves both fields equal: showing "A", then "A" again, leaves
        // pendingDeviceId and previousMenuId both "A".
        previousMenuId = menuId;

        // ── Already visible — just check messages and return ──────────────────
        if (fragment != null && fragment.isVisible())
        {
            // Incoming messages are routed only when the messages-recipient permission is set, and
            // only to a MessagesFragment that is already showing.
            if (AtraxKT.instance.settings().permissions.messagesRecipientEnabled)
            {
                if (fragment.getClass() == MessagesFragment.class && pendingMessages != null)
                {
                    Messages_helper msgHelper = new Messages_helper(this);
                    Messages_helper.ContactsResult contacts = msgHelper.loadContacts();

                    if (contacts.contactEntries.size() > 1)
                    {
                        MessagesFragment mf = (MessagesFragment) fragment;
                        // With several contacts, the picker opens only when the currently selected
                        // speditor is not among them.
                        if (!contacts.contactEntries.containsKey(mf.selectedSpeditor.getKey()))
                        {
                            msgHelper.showContactsDialog(pendingMessages, contacts, new LoginFlowHandler(fragment, 2), null);
                        }
                    }
                    else if (contacts.contactEntries.size() == 1)
                    {
                        // With exactly one contact, the first matching message is shown; no match
                        // leaves the screen as it is.
                        Message3 target = msgHelper.findFirstMatch(pendingMessages, contacts);
                        if (target != null) ((MessagesFragment) fragment).showMessage(target);
                    }
                    else
                    {
                        // result is not used
                        contacts.allEntries.size();
                    }
                }
            }

            // A visible target is never rebuilt, so the bundle passed in is ignored here.
            return;
        }

        // ── Resolve fragment and icon based on menuId ─────────────────────────
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        int iconResId = R.drawable.ic_menu_drawer; // default icon for most fragments

        // Ids not listed here leave fragment as the result of the tag lookup above: an existing
        // hidden fragment is reused, and null ends the method after the bar and icon are updated.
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
                fragment = new SignatureFragment();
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
                fragment = new StatusFragment();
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
                // This is a static field, so it holds the list of whichever MessagesFragment was
                // opened last.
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
                ArrayList<Integer> hideItems = new ArrayList<>();
                hideItems.add(0);

                Intent explorer = new Intent(this, File_Explorer_Activity.class);
                explorer.putExtra("me_reduceImageSize", false);
                explorer.putExtra("me_previewMode", true);
                explorer.putExtra("me_hideItems", hideItems);
                explorer.putExtra("me_allowMultipleSelection", false);
                explorer.putExtra("me_calledID", Main_Activity.class.toString());
                // Request code 4 identifies the result coming back from the explorer.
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
        // Runs only when the back stack holds at least one entry.
        if (shouldAnimate)
        {
            getSupportFragmentManager().AsW0uTJCxiVoQAJLPCmJ3ArvNOt9gecxozmpAEL0Ip2EA2n4n0ZDYDiV35Rb(1);
        }

        // ── Update UI: sync tabs, set menu icon ───────────────────────────────
        bottomNavigation.selectTab(BottomNavigationBar.menuIdToIndex(menuId));
        updateNavigationBarVisibility();

        menuButton.setImageResource(iconResId);
        // The tag mirrors the icon resource id, so the current icon can be read back from the
        // button.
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
                transaction.g6TPY2s8wwQVJYhI9hkum0jq0lQ4on6baqyfrsizDEC1XovKoPw8eMtXvbaQ(f);
            }
        }

        // ── Show the new fragment ─────────────────────────────────────────────
        // only one MapFragment instance is kept; a visible one is detached when another screen opens
        Fragment oldXFragment = getSupportFragmentManager().findFragmentByTag("MENU_ID_NAVI");
        if(fragment.getClass() == MapFragment.class)
        {
            // MapFragment already exists: re-attach it
            if (existingNavi != null)
            {
                // existingNavi is non-null only when the switch reused it, so this re-attaches
                // that same instance under its original tag.
                transaction.attach(fragment);
            }
            else
                transaction.add(R.id.viewContainer, fragment, menuId);
        }
        else
        {
            // The map is detached only if it is visible; a map that is already detached is left
            // alone.
            if(oldXFragment != null && oldXFragment.isVisible())
                transaction.detach(oldXFragment);


            // Tagging with menuId lets findFragmentByTag at the top find this fragment on the next
            // request.
            transaction.add(R.id.viewContainer, fragment, menuId);
        }

        // ── Commit ────────────────────────────────────────────────────────────
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.nG26epWu6OFc9IMP0TYOEDi9XMkr3vOO7RzTZG4JgLgmD6osXtWqOGzGlfDO();
    }
}
