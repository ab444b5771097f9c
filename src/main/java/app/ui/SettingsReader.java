package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

public final class SettingsReader {

    public final Context context;

    public SettingsReader(Context context) {
        this.context = context;
    }

    // "Wl" if a global setting whose name starts with the prefix has the value 1,
    // "Wyl" if matching settings exist but none is 1, "?" if none match.
    public final String readSettingState(String prefix) {
        String lowerCasePrefix = prefix;
        int keysFound = 0;
        int matchedCount = 0;
        Cursor cursor = context.getContentResolver()
                .query(Settings.Global.CONTENT_URI, new String[]{"name", "value"}, null, null, null);

        // A null cursor from the resolver gives the same result as no matching settings.
        if (cursor != null) {
            try {
                Cursor workCursor = cursor;
                if (workCursor.moveToFirst()) {
                    while (!workCursor.isAfterLast()) {
                        String key = workCursor.getString(workCursor.getColumnIndex("name")).toLowerCase();
                        // Keys are lowercased but the prefix is not, so the prefix must already be
                        // lower case to match.
                        boolean match = key.startsWith(lowerCasePrefix);
                        if (match) {
                            int value = workCursor.getInt(workCursor.getColumnIndex("value"));
                            if (value == 1) {
                                keysFound = 1;
                                // Stops at the first match whose value is 1; earlier matches
                                // counted before it no longer matter.
                                break;
                            }
                            matchedCount++;
                        }
                        workCursor.moveToNext();
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if reading a row throws.
                cursor.close();
            }
        }

        // -1 marks that no setting matched, which the switch sends to its default branch.
        if (keysFound == 0) {
            keysFound = matchedCount > 0 ? 0 : -1;
        }

        switch (keysFound) {
            case 1:
                return "Wl";
            case 0:
                return "Wyl";
            default:
                return "?";
        }
    }
}
