/*
 * Static helper that calls rebase on the given theme; a null theme throws NullPointerException.
 */
package app.ui;

import android.content.res.Resources;

public final class ThemeUtils {

    public static void rebaseTheme(Resources.Theme theme) {
        theme.rebase();
    }
}
