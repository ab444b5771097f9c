package app.ui;

import java.util.Comparator;

/**
 * Orders stages by their earliest arrival time (information.arrivalTimeFrom, also the "timestamp"
 * column of ordersV2): ascending, or descending when desc is set. A stage without information
 * counts as time 0.
 */
public final class OrderComparator implements Comparator<ClickTarget> {
    public final boolean desc;

    public OrderComparator(boolean desc) {
        this.desc = desc;
    }

    @Override
    public final int compare(ClickTarget first, ClickTarget second) {
        long firstTime = first.information != null ? first.information.arrivalTimeFrom : 0L;
        long secondTime = second.information != null ? second.information.arrivalTimeFrom : 0L;
        return desc ? Long.compare(secondTime, firstTime) : Long.compare(firstTime, secondTime);
    }
}
