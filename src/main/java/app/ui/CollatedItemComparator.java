/*
 * Orders list elements by their display names using a supplied Collator, so the order follows the
 * collator's locale rules rather than raw character codes. One class serves three element types,
 * and the mode chosen at construction decides which cast and getName call each comparison uses.
 */
package app.ui;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;


public final class CollatedItemComparator implements Comparator {
    /**
     * Fixed for the comparator's lifetime, so one instance may only sort a list whose elements all
     * match this mode.
     */
    public final int mode;
    /**
     * Its compare result is returned unchanged, so names it treats as equal give 0 and keep no
     * defined relative order.
     */
    public final Collator collator;

    public CollatedItemComparator(Collator collator, int mode) {
        this.mode = mode;
        this.collator = collator;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            // Mode 0 compares DirEntry names, mode 1 compares FileEntry names, and any other mode
            // compares Recipient names. Elements of another type throw ClassCastException.
            case 0:
                Collator collator = this.collator;
                DirEntry dirEntry = (DirEntry) obj;
                DirEntry dirEntry2 = (DirEntry) obj2;
                int i = AcceptanceReportFragment.defaultMode;
                return collator.compare(dirEntry.getName(), dirEntry2.getName());
            case 1:
                Collator collator2 = this.collator;
                DirEntry fileEntry = (FileEntry) obj;
                DirEntry fileEntry2 = (FileEntry) obj2;
                int i2 = AcceptanceReportFragment.defaultMode;
                return collator2.compare(fileEntry.getName(), fileEntry2.getName());
            default:
                Collator collator3 = this.collator;
                Recipient fragmentCallback = (Recipient) obj;
                Recipient fragmentCallback2 = (Recipient) obj2;
                List<Recipient> list = MessagesFragment.accounts;
                return collator3.compare(fragmentCallback.getName(), fragmentCallback2.getName());
        }
    }
}
