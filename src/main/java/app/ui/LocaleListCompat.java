/*
 * Wraps a list of locales behind a LocaleProvider chosen by API level; equality, hashing and text
 * all delegate to that provider.
 */
package app.ui;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
    public static final int EMPTY = 0;
    public LocaleProvider impl;

    public static LocaleListCompat forLocales(Locale... list) {
        // API 24 and later wrap a platform LocaleList, while earlier releases wrap the raw array.
        return Build.VERSION.SDK_INT >= 24 ? new LocaleListCompat(new LocaleListWrapper(new LocaleList(list))) : new LocaleListCompat(new LocaleArrayWrapper(list));
    }

    public LocaleListCompat(LocaleProvider localeHolder) {
        this.impl = localeHolder;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof LocaleListCompat) && this.impl.equals(((LocaleListCompat) obj).impl);
    }

    public final int hashCode() {
        return this.impl.hashCode();
    }

    public final String toString() {
        return this.impl.toString();
    }

    static {
        // Builds an empty list once at class load and does not keep it.
        forLocales(new Locale[0]);
    }
}
