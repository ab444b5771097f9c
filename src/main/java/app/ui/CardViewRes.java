/*
 * Integer style identifiers for card view themes; CardView is set in a static block, so it is not
 * a compile-time constant.
 */
package app.ui;

public final class CardViewRes
{
	public static final int Base_CardView = 2131886095;
	public static final int CardView;
	public static final int CardView_Dark = 2131886311;
	public static final int CardView_Light = 2131886312;

	static
	{
		CardView = 2131886310;
	}
}
