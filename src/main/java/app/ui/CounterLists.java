/*
 * Holds three thread-safe lists of ChatMessageItem that start empty and are filled by refreshFrom:
 * two are copied from the snapshot returned by Messages_helper.readCounters(), and the third
 * merges both in timestamp order. The getters hand out the live list objects, not copies, so
 * callers see each later refresh in place.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;

public final class CounterLists {
    private final List<ChatMessageItem> messagesCounterList;
    private final List<ChatMessageItem> ordersCounterList;
    private final List<ChatMessageItem> allCounterList;

    public CounterLists() {
        // A synchronized list makes single calls atomic, but a caller iterating a returned list
        // still has to lock on that list.
        messagesCounterList = Collections.synchronizedList(new ArrayList<>());
        ordersCounterList = Collections.synchronizedList(new ArrayList<>());
        allCounterList = Collections.synchronizedList(new ArrayList<>());
    }

    /** Synchronized: the service and the screen refresh at once, and interleaved copies add up. */
    public final synchronized void refreshFrom() {
        final CounterLists source_counterLists = Messages_helper.readCounters();
        // refresh messagesCounterList
        final List<ChatMessageItem> source_messagesCounterList = source_counterLists.getMessagesCounterList();
        // Clearing and re-adding keeps the same list objects, so references already returned by
        // the getters stay valid.
        messagesCounterList.clear();
        messagesCounterList.addAll(source_messagesCounterList);
        // refresh ordersCounterList
        final List<ChatMessageItem> source_ordersCounterList = source_counterLists.getOrdersCounterList();
        ordersCounterList.clear();
        ordersCounterList.addAll(source_ordersCounterList);
        // refresh allCounterList
        allCounterList.clear();
        // The merged list is built from this object's lists after they are refreshed, so this must
        // stay after both copies.
        allCounterList.addAll(messagesCounterList);
        allCounterList.addAll(ordersCounterList);
        // order all entries by timestamp
        Collections.sort(allCounterList, (o1, o2) -> java.lang.Long.compare(o1.getTimestamp(), o2.getTimestamp()));
    }

    public final int getAllCounterListSize() {
        return allCounterList.size();
    }

    public final List<ChatMessageItem> getMessagesCounterList() {
        return messagesCounterList;
    }

    public final List<ChatMessageItem> getOrdersCounterList() {
        return ordersCounterList;
    }

    public final List<ChatMessageItem> getAllCounterList() {
        return allCounterList;
    }
}
