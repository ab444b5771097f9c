/*
 * Plain holder for a contact: id and names come from the account data, while role, count and
 * timestamp are set in code and read back through the getters.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.model.account.Roles;

/**
 * A chat recipient (speditor account) from accounts.json, or the "all speditors" entry. Messages
 * from this account carry its id as senderId; count and timestamp are filled from the unread
 * message counters before the contacts dialog shows them.
 */
public final class Recipient {
    /** Account id; null for the "all speditors" entry. */
    public String id;
    public String firstName;
    public String lastName;
    /**
     * Gson and Java serialization skip transient fields by default, so role, count and timestamp
     * never come from or go to the JSON.
     */
    public transient Roles.RolesEnum role;
    public transient int count;
    public transient long timestamp;

    /**
     * Leaves id and lastName null, so getName returns the given name alone.
     */
    public Recipient(String name, Roles.RolesEnum role) {
        this.firstName = name;
        this.role = role;
    }

    public final String getId() {
        return id;
    }

    /**
     * First and last name joined by a space; either part may be missing.
     */
    public final String getName() {
        // Empty and null are treated alike: first "A" with last null gives "A"; first null with
        // last "B" gives "B"; both null gives null.
        if (lastName == null || lastName.isEmpty()) return firstName;
        if (firstName == null || firstName.isEmpty()) return lastName;
        return firstName + " " + lastName;
    }

    public final Roles.RolesEnum getRole() {
        return role;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
