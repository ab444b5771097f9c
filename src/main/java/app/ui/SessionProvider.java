/*
 * Two static helpers: a fixed default language code, and a context factory that applies a language
 * to a copy of the base configuration.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The language a driver's session starts with, and contexts whose resources speak a chosen one.
 */
public final class SessionProvider
{
    public static String getDefaultLanguage()
    {
        return "pl";
    }

    /** A context whose resources resolve in the given language; the base one for no language. */
    public static Context wrapContext(Context base, String language)
    {
        if (language == null || language.isEmpty())
            return base;

        // Locale built from the bare code, so "pl" gives a locale without a region.
        Locale locale = new Locale(language);
        // Copying the configuration leaves the base context's resources untouched; only the
        // returned context uses the new locale.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }
}
