package app.ui;

import java.util.List;

public final class AccountHolder {
    private List<Account> accounts;

    /**
     * Returns the held list itself, so callers share the same instance.
     */
    public final List<Account> getAccounts() {
        return this.accounts;
    }
}
