package app.ui;

import java.util.List;

/**
 * The "whoweare" answer as Gson reads it: {"data": {"items": [...]}}, the items being the SOS
 * phone numbers saved to the driver's sosList.lst.
 */
public final class NewsList {
    public Data data;

    public Data getData() {
        return data;
    }

    public static final class Data {
        public List<String> items;

        public List<String> getItems() {
            return items;
        }
    }
}
