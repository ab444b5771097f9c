/*
 * Holds a list of Recipient entries, returned as is by its only getter.
 */
package app.ui;

import java.util.List;

public final class AccountHolder {
    private List<Recipient> accounts;

    public final List<Recipient> getAccounts() {
        return this.accounts;
    }
}
