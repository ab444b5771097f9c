/*
 * Turns taps on rows of a drawer list into actions on the owning Main_Activity, choosing the
 * action by the tapped row's key string. Most keys open the fragment of the same name through
 * showMenuFragment and then clear the row's extras. After the switch the drawer closes, except on
 * one start path that closes it itself and returns early. The messages key checks the standby
 * driver's permission and the activity's pending messages. It then either opens a contacts dialog
 * instead of the fragment, or opens the fragment with a preselected recipient id.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.MainActivityTask;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;

public final class MenuItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Every branch routes its navigation, dialogs and drawer closing through this activity.
     */
    public final Main_Activity activity;


    public MenuItemClickListener(Main_Activity activity) {
        this.activity = activity;
    }


    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // The adapter must hold DrawerMenuAdapter.MenuItem2 objects, or this cast throws. A null key
        // makes the string switch throw NullPointerException.
        DrawerMenuAdapter.MenuItem2 item = (DrawerMenuAdapter.MenuItem2) parent.getItemAtPosition(position);
        switch (item.key) {

            case "MENU_ID_DASHBOARD":
                this.activity.showMenuFragment("MENU_ID_DASHBOARD", null);
                item.extras = null;
                break;

            case "MENU_ID_SETTINGS":
                this.activity.showMenuFragment("MENU_ID_SETTINGS", null);
                item.extras = null;
                break;

            case "MENU_ID_DDD_FILES":
                Bundle bundle = new Bundle();
                // The activity's navigationState value goes to the files fragment under the key
                // dddReadingProgress.
                bundle.putInt("dddReadingProgress", this.activity.navigationState);
                this.activity.showMenuFragment("MENU_ID_DDD_FILES", bundle);
                item.extras = null;
                break;

            case "MENU_ID_BT_CONSOLE_S":
                this.activity.showMenuFragment("MENU_ID_BT_CONSOLE_S", null);
                item.extras = null;
                break;

            case "MENU_ID_UPDATE":
                this.activity.showMenuFragment("MENU_ID_UPDATE", null);
                item.extras = null;
                break;

            case "MENU_ID_DOCUMENTS":
                this.activity.showMenuFragment("MENU_ID_DOCUMENTS", null);
                item.extras = null;
                break;

            case "MENU_ID_MESSAGES":
                // This becomes true only when the contacts dialog is shown, and it stops the
                // messages fragment from opening directly.
                boolean interceptSpeditor = false;

                Bundle messagesBundle = new Bundle();

                // Task code 8 is passed only to the contacts dialog, but the task is built on
                // every messages tap.
                MainActivityTask messagesTask = new MainActivityTask(activity, 8);
                // If the permission flag is off or nothing is pending, the fragment opens with an
                // empty bundle.
                if (AtraxKT.serverConfig.getStandbyDriver().permissions.messagesRecipientEnabled) {
                    if (activity.pendingMessages != null) {
                        Messages_helper messagesHelper = new Messages_helper(this.activity);
                        Messages_helper.AboutFragment loadedEntries = messagesHelper.collectEntries();

                        if(loadedEntries.contactEntries.size() > 1) {
                            MessagesFragment messagesFragment = (MessagesFragment) this.activity.getSupportFragmentManager().findFragmentByTag("MENU_ID_MESSAGES");

                            // The dialog appears when no fragment is registered under the
                            // MENU_ID_MESSAGES tag, or when the fragment's selected speditor id is
                            // not a key in contactEntries. For example, with three contacts and a
                            // fragment already showing one of them, no dialog appears and the
                            // fragment is shown again.
                            boolean showDialog = (messagesFragment == null) ||
                                    (!loadedEntries.contactEntries.containsKey(messagesFragment.selectedSpeditor.getId()));

                            if (showDialog) {
                                messagesHelper.showContactsDialog(this.activity.pendingMessages, loadedEntries, new MessageMenuListener(this.activity, messagesFragment), messagesTask);
                                interceptSpeditor = true;
                            }
                        } else if(loadedEntries.contactEntries.size() == 1) {
                            // With exactly one contact, the first pending match supplies the
                            // recipient id for the bundle; a null match leaves the bundle empty.
                            Recipient message = messagesHelper
                                    .findFirstMatch(activity.pendingMessages, loadedEntries);
                            if (message != null) {
                                messagesBundle.putString("SHOW_RECIPIENT_ACCOUNT_ID", message.getId());
                            }
                        } else if(loadedEntries.allEntries.size() > 1) {
                        }
                    }
                }
                if (!interceptSpeditor) {
                    this.activity.showMenuFragment("MENU_ID_MESSAGES", messagesBundle);
                }
                item.extras = null;
                break;

            case "MENU_ID_SHOW_ETOLL_SENT_ID_S":
                this.activity.highlightSelectedItem();
                // This key shows the activity's logger through a MapNavigator and does not open a
                // menu fragment.
                MapNavigator activityHolder = new MapNavigator(activity);
                activityHolder.showLogger(activity.logger, null);
                item.extras = null;
                break;

            case "MENU_ID_WIFI_MANAGER_S":
                this.activity.showMenuFragment("MENU_ID_WIFI_MANAGER_S", null);
                item.extras = null;
                break;

            case "MENU_ID_ABOUT":
                this.activity.showMenuFragment("MENU_ID_ABOUT", null);
                item.extras = null;
                break;

            case "MENU_ID_START":
                int mainIconState = this.activity.cardStatusInfo.cardStatus;
                // Status 0 or 2 becomes 1, and any other value such as 1 becomes 2, so repeated
                // taps toggle the card status.
                if(mainIconState == 2 || mainIconState == 0) {
                    this.activity.updateCardStatus(item, 1);
                    this.activity.showMenuFragment("STATUS_DRIVER_CARD", null);
                    this.activity.highlightSelectedItem();
                } else {
                    this.activity.highlightSelectedItem();
                    this.activity.updateCardStatus(item, 2);
                    this.activity.drawerLayout.closeDrawers();
                    this.activity.showMenuFragment("STATUS_DRIVER_CARD", null);
                    // The early return skips the closeDrawers call after the switch, which already
                    // ran above. Neither start path clears the row's extras.
                    return;
                }
                break;

            case "MENU_ID_ORDERS":
                // Only this key passes the row's extras to its fragment, and clearing them
                // afterwards delivers them once.
                this.activity.showMenuFragment("MENU_ID_ORDERS", item.extras);
                item.extras = null;
                break;

            case "MENU_ID_NAVI":
                ServiceHolder mapSetup = new ServiceHolder();
                mapSetup.checkLicenseValidity();
                // The custom dialog shows the not-supported text with a close button.
                new DialogHelper().showCustomDialog(
                        this.activity,
                        null,
                        this.activity.getString(R.string.functionalityNotSupported),
                        0x02, true, true, null,
                        this.activity.getString(R.string.btnCLOSE_upperCase),
                        null, null, null);
                this.activity.showMessage("MENU_ID_START");
                item.extras = null;
                break;

            case "MENU_ID_ACCEPTANCE_REPORT":
                this.activity.showMenuFragment("MENU_ID_ACCEPTANCE_REPORT", null);
                item.extras = null;
                break;

            case "MENU_ID_TEMPS_PREVIEW":
                this.activity.showMenuFragment("MENU_ID_TEMPS_PREVIEW", null);
                item.extras = null;
                break;

            // An unknown key only clears extras and closes the drawer.
            default:
                item.extras = null;
                break;
        }

        this.activity.drawerLayout.closeDrawers();
    }
}
