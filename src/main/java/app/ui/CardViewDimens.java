/*
 * Holds integer identifiers for card view elevation, corner radius and inset-shadow dimension
 * resources.
 */
package app.ui;

public final class CardViewDimens {
	public static final int cardview_default_elevation = 2131165287;
	public static final int cardview_default_radius = 2131165288;
	public static final int cardview_compat_inset_shadow = 2131165286;
}
