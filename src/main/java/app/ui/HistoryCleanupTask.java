/*
 * Gathers the ids of driverCardHistory rows to remove and deletes them, then hands control back to
 * the fragment's screen. Two queries feed one shared pair of lists: rows with no account, and
 * every row beyond the 31 newest by timestamp. A single DELETE then removes them all, using one
 * "?" placeholder per id. Whether or not the database was available, a UiTask is posted to the UI
 * thread once the fragment has a root view and an activity.
 */
package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.util.ArrayList;

public final class HistoryCleanupTask implements Runnable {
    public final DriverCardFragment fragment;

    public HistoryCleanupTask(final DriverCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        final SQLiteDatabase db = DatabaseHelper.InstanceHolder.instance.getDatabase();

        // With no database, both queries and the delete are skipped, but the UI step below still
        // runs.
        if (db == null) {
            LogFiles.logMessage("(deleteHistoryDriverCardsAndCleanup) Database.getInstance().getDatabase() == null", null);
        } else {

            ArrayList<String> historyDriverCards = null;
            ArrayList<String> historyDriverCards_bindArgs = null;

            String sql;

            sql = "SELECT _id" +
                    " FROM driverCardHistory" +
                    " WHERE account IS NULL";

            try (Cursor cursorHistory = db.rawQuery(sql, null)) {

                if (cursorHistory != null) {
                    // moveToFirst is false on an empty result, so the lists stay null and nothing
                    // is deleted for this query.
                    if (cursorHistory.moveToFirst() && cursorHistory.getCount() > 0) {

                        historyDriverCards = new ArrayList<>();
                        historyDriverCards_bindArgs = new ArrayList<>();

                        while (!cursorHistory.isAfterLast()) {

                            historyDriverCards.add(cursorHistory.getString(cursorHistory.getColumnIndex("_id")));
                            historyDriverCards_bindArgs.add("?");

                            cursorHistory.moveToNext();
                        }
                    }
                }
            } catch (SQLiteException | NullPointerException | IllegalStateException ex) {
                LogFiles.logMessage("(deleteHistoryDriverCardsAndCleanup: null accounts) ", ex);
            }

            // SQLite needs a LIMIT before an OFFSET, so the large limit only makes the offset
            // usable. With 40 rows, the 31 newest are kept and 9 ids are collected.
            sql = "SELECT _id" +
                    " FROM driverCardHistory" +
                    " ORDER BY timestamp DESC" +
                    " LIMIT 99999 OFFSET 31";

            try (Cursor cursorOld = db.rawQuery(sql, null)) {

                if (cursorOld != null) {
                    if (cursorOld.moveToFirst() && cursorOld.getCount() > 0) {

                        // The lists may already hold ids from the null-account query. An id found
                        // by both queries is added twice, which the IN clause tolerates.
                        if (historyDriverCards == null) {
                            historyDriverCards = new ArrayList<>();
                        }
                        if (historyDriverCards_bindArgs == null) {
                            historyDriverCards_bindArgs = new ArrayList<>();
                        }

                        while (!cursorOld.isAfterLast()) {

                            historyDriverCards.add(cursorOld.getString(cursorOld.getColumnIndex("_id")));
                            historyDriverCards_bindArgs.add("?");

                            cursorOld.moveToNext();
                        }
                    }
                }
            } catch (SQLiteException | NullPointerException | IllegalStateException ex) {
                LogFiles.logMessage("(deleteHistoryDriverCardsAndCleanup) ", ex);
            }

            // Each id is paired with its own "?", so three ids give "_id in (?,?,?)" bound to
            // those three values.
            if (historyDriverCards != null && historyDriverCards.size() != 0 && historyDriverCards_bindArgs != null) {
                db.delete("driverCardHistory", "_id" + " in (" + TextUtils.join(",", historyDriverCards_bindArgs) + ")", historyDriverCards.toArray(new String[0]));
            }
        }
        // rootView, not getView(): the thread starts inside onCreateView, and a cleanup that ends
        // before the view is attached must still set the screen up.
        if ((fragment.rootView != null) && (fragment.getActivity() != null)) {
            fragment.getActivity().runOnUiThread(new UiTask(this, 5));
        }
    }
}
