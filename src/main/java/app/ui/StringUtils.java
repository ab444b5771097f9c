/*
 * Small string helpers: one seeds a new StringBuilder with a string, the other joins two strings.
 */
package app.ui;

public final class StringUtils {
    public static StringBuilder newStringBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static String concat(String str, String str2) {
        return str + str2;
    }
}
