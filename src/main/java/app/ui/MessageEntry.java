package app.ui;

/**
 * What a sync did with one received chat message or order (its id, whether it is new, updated or
 * deleted) and the notification text for it.
 */
public final class MessageEntry {
    public String id;
    public boolean received;
    public boolean updated;
    public boolean deleted;
    /** Notification text; null when the entry is not notified. */
    public String msg;
}
