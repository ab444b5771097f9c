/*
 * Fragment type that adds only a no-argument constructor to NightModeFragment.
 */
package app.ui;

public class OrderItemBase extends NightModeFragment {

	public OrderItemBase() {
	}
}
