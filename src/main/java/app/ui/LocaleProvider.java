/*
 * Lets callers get a Locale and an associated owner object from one source.
 */
package app.ui;

import java.util.Locale;

public interface LocaleProvider {
	Locale getLocale();
	Object getOwner();
}
