/*
 * Holds a position and a title; toString returns the title for display.
 */
package app.ui;

public final class ListItem{
	public int position;
	public String title;
	public ListItem(int position, String title){
		this.position = position;
		this.title = title;
	}
	@Override
	public final String toString() {
		return title;
	}
}
