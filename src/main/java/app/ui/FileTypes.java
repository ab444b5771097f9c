/*
 * Groups static lookup tables. Apart from the constants, only formatInterval computes anything: it
 * picks a delayPatterns row by seek-bar step and joins the row's count with a unit suffix.
 */
package app.ui;

/**
 * Shared constant tables: the screen backlight timeouts a driver can choose (in ms), the file
 * extensions (with their dot) sorted into pictures and documents, the extensions that are never
 * handed to a viewer app, and the hex digits used to print bytes.
 */
public final class FileTypes {

    // backlight timeouts, the settings seek bar steps through them by index
    public static final int[] backlightTimes = {30000, 60000, 300000, 1800000, 43200000};

    /**
     * All entries are lowercase and include the leading dot.
     */
    public static final String[] imageExtensions = {".jpg", ".jpeg", ".png", ".bmp", ".gif"};

    public static final String[] documentExtensions = {".pdf", ".txt", ".doc", ".docx", ".xls", ".xlsx", ".odt", ".ods"};

    // tachograph card files, which no viewer app can open
    public static final String[] extensions = {".ddd"};

    /**
     * Index this array by a nibble from 0 to 15 to get its uppercase digit. For example, the byte
     * 0x3C prints as '3' then 'C'.
     */
    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    // repeat intervals of the sound notification, one row per step of the settings seek bar
    // (0..8): {count, unit}, where unit 0 is seconds, 1 minutes and 2 hours
    public static final int[][] delayPatterns = {{30, 0}, {1, 1}, {2, 1}, {5, 1}, {10, 1}, {15, 1}, {30, 1}, {1, 2}, {2, 2}};

    // unit suffixes of the time texts shown in the settings
    public static final String daySuffix = "d";
    public static final String hourSuffix = "h";
    public static final String minuteSuffix = "min";
    public static final String secondSuffix = "s";

    /**
     * The text of a notification interval step, e.g. "5min" for step 3; steps of 9 and above use
     * the last row, as FeedbackPlayer does.
     */
    public static String formatInterval(int step) {
        // A step of 9 or more clamps to the last row, {2, 2}. A negative step indexes outside the
        // array and throws ArrayIndexOutOfBoundsException.
        int[] delay = step >= 9 ? delayPatterns[8] : delayPatterns[step];
        // Any unit other than 0 or 1 maps to hours. For example, step 7 gives the row {1, 2}, so
        // the text is "1h".
        String suffix = delay[1] == 0 ? secondSuffix : delay[1] == 1 ? minuteSuffix : hourSuffix;
        return String.valueOf(delay[0]).concat(suffix);
    }
}
