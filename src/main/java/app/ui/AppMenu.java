/*
 * Android menu type that adds no members beyond Menu.
 */
package app.ui;

import android.view.Menu;

public interface AppMenu extends Menu {}
