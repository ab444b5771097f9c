/*
 * Holds fixed int constants named after card view colours, used as they stand.
 */
package app.ui;

public final class CardViewColors {
	public static final int cardview_dark_background = 2131099720;
	public static final int cardview_light_background = 2131099721;
	public static final int cardview_shadow_end_color = 2131099722;
	public static final int cardview_shadow_start_color = 2131099723;
}
