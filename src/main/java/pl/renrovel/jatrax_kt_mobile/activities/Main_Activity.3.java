package pl.renrovel.jatrax_kt_mobile.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import app.ui.ColorResolver;
import app.ui.DashboardFragment;
import app.ui.DrawerMenuAdapter;
import app.ui.KioskScreen;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class Main_Activity extends BaseClass implements KioskScreen {

	/** Key of the currently selected menu screen. */
	public static String currentScreen = "";
	public String cardFilePrefix;
	public ListView listView;
	public Toolbar toolbar;
	public DrawerMenuAdapter cardAdapter;

	/**
	 * Selects the drawer item for menuId and stores b as its extras. If menuId is missing, it
	 * falls back to the configured start screen, then to the first ordinary item. Does nothing
	 * while the adapter is unset.
	 */
	public final void selectMenuItem(String menuId, boolean isInternal, Bundle b) {
		
		if (cardAdapter == null) {
			return;
		}
		boolean found = false;
		// Exact match pass. This pass leaves currentScreen and cardFilePrefix unchanged, and
		// extras are replaced even when b is null.
		for (int i = 0; i < cardAdapter.items.size(); i++) {
			DrawerMenuAdapter.MenuItem2 mi = cardAdapter.items.get(i);

			if (mi.key.equals(menuId)) {
				// set the parameters here
				mi.extras = b;
				found = true;
				
				// performItemClick runs the list's click listener as a tap would; setItemChecked
				// only marks the row checked.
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
						&& mi.key.equals(AtraxKT.config.getHomeConfig().startScreen)) {
					// set the parameters here
					mi.extras = b;
					found = true;
					currentScreen = cardFilePrefix = AtraxKT.config.getHomeConfig().startScreen;

					if (!isInternal) {
						listView.performItemClick(listView, i, listView.getItemIdAtPosition(i));
					} else {
						listView.setItemChecked(i, true);
					}
					break;
				}
			}
			if (!found) {
				// otherwise take the first item that is neither start nor documents
				for (int i = 0; i < cardAdapter.items.size(); i++) {
					DrawerMenuAdapter.MenuItem2 mi = cardAdapter.items.get(i);

					if (!"MENU_ID_START".equals(mi.key)
							&& !"MENU_ID_DOCUMENTS".equals(mi.key)) {
						// set the parameters here
						mi.extras = b;
						currentScreen = cardFilePrefix = mi.key;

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
		int countToUpdate = 0;

		for (DrawerMenuAdapter.MenuItem2 item : cardAdapter.items) {
			if ("MENU_ID_MESSAGES".equals(item.key)) {
				messageCount = AtraxKT.dataProvider.getMessageCount();
				item.badgeCount = messageCount;
				countToUpdate++;
			} else if ("MENU_ID_ORDERS".equals(item.key)) {
				messageCount = AtraxKT.dataProvider.getOrders().size();
				item.badgeCount = messageCount;
				countToUpdate++;
			}

			// Stops once both messages and orders are updated, so a later item with a repeated key
			// keeps its old count.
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
		View countBadge = toolbar.findViewById(R.id.notify_badge);

		int allMessages = AtraxKT.dataProvider.getMessageCount();
		// Zero hides the badge but leaves its old text; 150 messages show as "99+".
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
				(DashboardFragment) getNavigator().findFragment("MENU_ID_DASHBOARD");

		// getContext() is null while the fragment is detached, and the colour lookup below needs
		// it.
		if (dashboardFragment != null && dashboardFragment.getContext() != null) {
			View rootView = dashboardFragment.rootView;
			if (rootView != null) {
				// get the text View from the fragment root
				TextView dashboardCardMessagesText = rootView.findViewById(R.id.ordersV2MessagesCard_text);

				dashboardCardMessagesText.setText(String.valueOf(AtraxKT.dataProvider.getMessageCount()));
				// highlight the counter when unread messages exist
				dashboardCardMessagesText.setTextColor(
						ColorResolver.resolve(
								dashboardFragment.getContext(),
								AtraxKT.dataProvider.getMessageCount() == 0
										? R.color.ordersV2_cardFontColor
										: R.color.color3
						)
				);
			}
		}
	}

	/**
	 * Check whether Google Play Services are available.
	 * @return the availability status code; if it is not SUCCESS, an error dialog is displayed.
	 */
	public final int checkPlayServices() {

		// 2 is the request code the resolution result comes back with; the status is returned
		// whether or not a dialog is shown.
		int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

		if (result != ConnectionResult.SUCCESS) {
			GoogleApiAvailability.getInstance().getErrorDialog(this, result, 2).show();
		}
		return result;
	}
}
