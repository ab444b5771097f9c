/*
 * Callback pair that receives the menu builder and the chosen item, one for selection and one for
 * an action.
 */
package app.ui;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

public interface MenuActionListener
{
	void onMenuItemSelected(final MenuBuilder menu, final MenuItem item);
	void onMenuItemAction(final MenuBuilder menu, final MenuItem item);
}
