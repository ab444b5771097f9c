/*
 * Plain mutable record of an id, message text and three status flags.
 */
package app.ui;

public final class Message2
{
	public String id;
	public String msg;
	public boolean received;
	public boolean deleted;
	public boolean updated;
}
