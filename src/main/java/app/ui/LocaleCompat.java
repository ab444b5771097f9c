/*
 * Builds a LocaleListCompat from a Configuration. From API 24 it wraps the full locale list; below
 * that it holds only the single configuration.locale.
 */
package app.ui;

import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;

import java.util.Locale;

public final class LocaleCompat {

    public static LocaleListCompat fromConfiguration(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = configuration.getLocales();
            return LocaleListCompat.wrap(localeList);
        } else {
            Locale locale = configuration.locale;
            return LocaleListCompat.create(locale);
        }
    }

}
