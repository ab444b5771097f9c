/*
 * Adapts an Android LocaleList to LocaleProvider, delegating equality, hashing and text to the
 * list.
 */
package app.ui;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListWrapper implements LocaleProvider {
    public final LocaleList localeList;

    @Override
    public final Object getOwner() {
        return this.localeList;
    }

    @Override
    public final boolean equals(Object obj) {
        // The argument must be a LocaleProvider, otherwise the cast throws ClassCastException.
        return this.localeList.equals(((LocaleProvider) obj).getOwner());
    }

    @Override
    public final int hashCode() {
        return this.localeList.hashCode();
    }

    @Override
    public final Locale getLocale() {
        // The first entry is the preferred locale.
        return this.localeList.get(0);
    }

    @Override
    public final String toString() {
        return this.localeList.toString();
    }

    public LocaleListWrapper(LocaleList localeList) {
        this.localeList = localeList;
    }
}
