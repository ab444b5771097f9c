/*
 * Holds four device identifiers and turns nulls into empty strings, so a caller can pick one by
 * priority without null checks.
 */
package app.ui;

public final class DeviceIds {
    private final String imei;
    private final String serial;
    private final String id;
    private final String guid;

    public DeviceIds(final String imei, final String serial, final String id, final String guid) {
        // Null inputs become "", so the isEmpty checks in getPreferredId never throw; if all four
        // are empty it returns "".
        this.imei = imei == null ? "" : imei;
        this.serial = serial == null ? "" : serial;
        this.id = id == null ? "" : id;
        this.guid = guid == null ? "" : guid;
    }

    public final String getImei() {
        return this.imei;
    }

    // Returns the first non-empty identifier: IMEI, serial, id, then guid.
    public final String getPreferredId() {
        if (!this.imei.isEmpty()) {
            return this.imei;
        }
        if (!this.serial.isEmpty()) {
            return this.serial;
        }
        if (!this.id.isEmpty()) {
            return this.id;
        }
        if (!this.guid.isEmpty()) {
            return this.guid;
        }
        return "";
    }
}
