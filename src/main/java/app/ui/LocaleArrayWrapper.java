package app.ui;

import java.util.Arrays;
import java.util.Locale;

/**
 * The LocaleProvider that LocaleListCompat uses below API 24, where there is no platform
 * LocaleList: it holds the locales in a plain array.
 */
public final class LocaleArrayWrapper implements LocaleProvider {
    public final Locale[] locales;

    public LocaleArrayWrapper(Locale... locales) {
        this.locales = locales;
    }

    /**
     * There is no platform list to hand out.
     */
    @Override
    public final Object getOwner() {
        return null;
    }

    /**
     * The first, highest-priority locale, or null for an empty list.
     */
    @Override
    public final Locale getLocale() {
        return this.locales.length > 0 ? this.locales[0] : null;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof LocaleArrayWrapper) && Arrays.equals(this.locales, ((LocaleArrayWrapper) obj).locales);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.locales);
    }

    @Override
    public final String toString() {
        return Arrays.toString(this.locales);
    }
}
