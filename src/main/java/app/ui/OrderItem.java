package app.ui;

import java.util.List;

/**
 * One status definition from statusesV2.json (a work status, an event status or the driver card
 * entry), as parsed by StatusStore.parseStatus; the dashboard also uses it for a running event
 * status read back from statusesV2Events (messageId, timestamp).
 */
public final class OrderItem {
    public String id;
    public String name;
    /**
     * With ownDriverCardName set, name is shown for a started driver card and alternativeName for
     * a stopped one.
     */
    public String alternativeName;
    public boolean ownDriverCardName;
    public boolean driverCard;
    public boolean startAutomatically;
    public boolean startAutomaticallyOnLogin;
    public boolean showEndDriverCard;
    /**
     * Set by an "events" group: the status is started and later finished.
     */
    public boolean isEventStatus;
    /**
     * Form groups shown when the status is confirmed; null for a driver card entry.
     */
    public List<Detail> groups;
    public String messageId;
    public long timestamp;
}
