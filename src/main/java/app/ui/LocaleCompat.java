package app.ui;

import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleCompat {

    /**
     * Wraps the full locale list on API 24 and later; earlier versions provide only the single
     * Configuration.locale.
     */
    public static zc fromConfiguration(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = configuration.getLocales();
            return new zc(new LocaleListWrapper(localeList));
        } else {
            Locale locale = configuration.locale;
            return zc.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO(locale);
        }
    }

}
