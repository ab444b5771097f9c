/*
 * Mutable holder of a name, a flag string and x/y coordinates.
 */
package app.ui;

public final class MapMarker
{
	public String name;
	public String countryFlag;
	public double x;
	public double y;
}
