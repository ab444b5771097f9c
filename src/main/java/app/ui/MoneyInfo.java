/*
 * Holds one string identifier, jsonId, and nothing else.
 */
package app.ui;

public final class MoneyInfo {

    public String jsonId;

}
