/*
 * Holds the unit choices offered for one amount field and stores the given list without copying
 * it.
 */
package app.ui;

import java.util.List;

/**
 * One entry of a status group's "ammounts" (or "tradeLoad"/"tradeUnload") list: the units offered
 * for that amount field.
 */
public final class AmountItem {
    public final List<String> unit;

    public AmountItem(List<String> unit) {
        this.unit = unit;
    }
}
