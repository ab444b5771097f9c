/*
 * Singleton Runnable that trims statusesV2History with one DELETE, logging instead of throwing
 * when the database is missing or the statement fails.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Deletes all but the 50 newest rows of the status history (the status page shows at most 50).
 */
public final class StatusHistoryCleanupTask implements Runnable {
    public static final StatusHistoryCleanupTask INSTANCE = new StatusHistoryCleanupTask();

    @Override
    public final void run() {
        final SQLiteDatabase db = DatabaseHelper.InstanceHolder.instance.getDatabase();
        if (db == null) {
            LogFiles.logMessage("(deleteHistoryStatusesAndCleanup) Database.getInstance().getDatabase() == null", null);
            return;
        }
        try {
            // The subquery keeps the 50 rows with the largest timestamp; with 50 or fewer rows
            // nothing is deleted, and with 80 rows the 30 oldest go.
            db.delete("statusesV2History",
                    "_id NOT IN (SELECT _id FROM statusesV2History ORDER BY timestamp DESC LIMIT ?)",
                    new String[]{"50"});
        } catch (SQLiteException | IllegalStateException ex) {
            // SQLite errors and IllegalStateException, as from a closed database, are logged so
            // the calling thread keeps running.
            LogFiles.logMessage("(deleteHistoryStatusesAndCleanup) ", ex);
        }
    }
}
