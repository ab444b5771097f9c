/*
 * Holds unit suffixes as constants and one instance method that builds the duration text from
 * them.
 */
package app.ui;

import java.util.Locale;

/**
 * Time units shown after durations, and the hours-and-minutes text of the tachograph times.
 */
public final class TimeFormatter {
    public static final String dayUnit = "d";
    public static final String hourUnit = "h";
    public static final String minuteUnit = "min";
    public static final String secondUnit = "s";

    /**
     * Formats a number of minutes as hours and minutes, e.g. 275 gives "4h 35min". A negative
     * value means no value and gives "-".
     */
    public final String formatMinutes(int minutes) {
        if (minutes < 0) {
            return "-";
        }
        // Hours are not padded and minutes always take two digits: 5 gives "0h 05min", 600 gives
        // "10h 00min"; Locale.US keeps ASCII digits.
        return String.format(Locale.US, "%d%s %02d%s", minutes / 60, hourUnit, minutes % 60, minuteUnit);
    }
}
