/*
 * Inflates a bottom navigation bar from a view stub, wires its three tab buttons, hides the tabs
 * the standby driver has no permission for, and recolors icons and labels to mark one tab as
 * selected. Tabs use the indices 1 for dashboard, 2 for status and 3 for orders, and 0 means no
 * tab. A click goes through the inner listener, which highlights the tab and then forwards the
 * click to externalClickListener if one is set. menuIdToIndex maps string menu ids onto the same
 * indices for selectTab.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import pl.renrovel.atrax_kt_mobile.R;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

public final class BottomNavigationBar {
	public final Context context;
	public final View navigationBar;
	/**
	 * Optional, and may be assigned after construction; when null, clicks only change the
	 * highlight.
	 */
	public View.OnClickListener externalClickListener;

	/**
	 * Needs rootView to hold the stub with id bottomNavigationBar, and needs sessionState to
	 * return a standby driver with permissions.
	 */
	public BottomNavigationBar(Context context, ServerConfig sessionState, View rootView) {
		this.context = context;
		ViewStub navigationBarStub = (ViewStub) rootView.findViewById(R.id.bottomNavigationBar);
		navigationBar = navigationBarStub.inflate();

		ClickListener clickListener = new ClickListener();

		View dashboardBtn = navigationBar.findViewById(R.id.navigationBar_dashboardBtn);
		dashboardBtn.setOnClickListener(clickListener);

		View statusBtn = navigationBar.findViewById(R.id.navigationBar_statusBtn);
		// A hidden tab gets no listener, and GONE also frees its space so the remaining tabs fill
		// the bar.
		if (sessionState.getStandbyDriver().permissions.statusesEnabled) {
			statusBtn.setOnClickListener(clickListener);
		} else {
			statusBtn.setVisibility(View.GONE);
		}

		View ordersBtn = navigationBar.findViewById(R.id.navigationBar_ordersBtn);
		if (sessionState.getStandbyDriver().permissions.ordersEnabled) {
			ordersBtn.setOnClickListener(clickListener);
		} else {
			ordersBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * For example, "MENU_ID_ORDERS" gives 3, while null, empty or unknown ids give 0, which
	 * selectTab draws as no tab highlighted.
	 */
	public static int menuIdToIndex(String menuId) {
		if (menuId == null || menuId.isEmpty()) {
			return 0;
		}
		switch (menuId) {
			case "MENU_ID_DASHBOARD":
				return 1;
			case "MENU_ID_STATUS_V2":
				return 2;
			case "MENU_ID_ORDERS":
				return 3;
			default:
				return 0;
		}
	}

	/**
	 * Any value other than 1 to 3 leaves all three tabs in the inactive color. Visibility is not
	 * checked, so a hidden tab can still receive the active color.
	 */
	public final void selectTab(int menuId) {
		AppCompatImageView dashboardImage = (AppCompatImageView) navigationBar.findViewById(R.id.navigationBar_dashboardImage);
		AppCompatImageView statusImage = (AppCompatImageView) navigationBar.findViewById(R.id.navigationBar_statusImage);
		AppCompatImageView ordersImage = (AppCompatImageView) navigationBar.findViewById(R.id.navigationBar_ordersImage);

		TextView dashboardText = (TextView) navigationBar.findViewById(R.id.navigationBar_dashboardText);
		TextView statusText = (TextView) navigationBar.findViewById(R.id.navigationBar_statusText);
		TextView ordersText = (TextView) navigationBar.findViewById(R.id.navigationBar_ordersText);

		int activeColor = ContextCompat.getColor(context, R.color.red2);
		int inactiveColor = ContextCompat.getColor(context, R.color.fontColor);

		// Every tab is drawn inactive unless it is the selected one
		int dashboardColor = inactiveColor;
		int statusColor = inactiveColor;
		int ordersColor = inactiveColor;

		switch (menuId) {
			case 1:
				dashboardColor = activeColor;
				break;
			case 2:
				statusColor = activeColor;
				break;
			case 3:
				ordersColor = activeColor;
				break;
		}

		// Up to API 21 the icons get a color filter; SRC_IN keeps the icon's shape and alpha and
		// replaces its color.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
			final android.graphics.PorterDuffColorFilter porterDuffColorFilter;
			final android.graphics.PorterDuffColorFilter porterDuffColorFilter2;
			final android.graphics.PorterDuffColorFilter porterDuffColorFilter3;
			porterDuffColorFilter = new PorterDuffColorFilter(dashboardColor, PorterDuff.Mode.SRC_IN);
			porterDuffColorFilter2 = new PorterDuffColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
			porterDuffColorFilter3 = new PorterDuffColorFilter(ordersColor, PorterDuff.Mode.SRC_IN);

			dashboardImage.setColorFilter(porterDuffColorFilter);
			statusImage.setColorFilter(porterDuffColorFilter2);
			ordersImage.setColorFilter(porterDuffColorFilter3);
		} else {
			// On newer APIs a tint list is used instead, set through ImageViewCompat.
			ImageViewCompat.setImageTintMode(dashboardImage, PorterDuff.Mode.SRC_ATOP);
			ImageViewCompat.setImageTintMode(statusImage, PorterDuff.Mode.SRC_ATOP);
			ImageViewCompat.setImageTintMode(ordersImage, PorterDuff.Mode.SRC_ATOP);

			ImageViewCompat.setImageTintList(dashboardImage, ColorStateList.valueOf(dashboardColor));
			ImageViewCompat.setImageTintList(statusImage, ColorStateList.valueOf(statusColor));
			ImageViewCompat.setImageTintList(ordersImage, ColorStateList.valueOf(ordersColor));
		}

		dashboardText.setTextColor(dashboardColor);
		statusText.setTextColor(statusColor);
		ordersText.setTextColor(ordersColor);
	}

	/**
	 * Declared as an inner class so that it can reach selectTab and externalClickListener of the
	 * enclosing bar.
	 */
	public final class ClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// A view other than the three buttons keeps 0, so every tab turns inactive, but the
			// click is still forwarded.
			int selectedTabIndex = 0;
			int id = view.getId();
			if (id == R.id.navigationBar_dashboardBtn) {
				selectedTabIndex = 1;
			} else if (id == R.id.navigationBar_ordersBtn) {
				selectedTabIndex = 3;
			} else if (id == R.id.navigationBar_statusBtn) {
				selectedTabIndex = 2;
			}
			// The highlight is applied before the external listener runs, so that listener already
			// sees the new selection drawn.
			BottomNavigationBar.this.selectTab(selectedTabIndex);

			View.OnClickListener listener = BottomNavigationBar.this.externalClickListener;
			if (listener != null) {
				listener.onClick(view);
			}
		}
	}
}
