package app.ui;

/**
 * Validity of the installed map content, read from SygicLib/Maps/content.info: the latest expiry
 * of the map products, the expiry of the GLOBAL section and whether it enables precomputed routes.
 * Expiry dates are epoch milliseconds; null means unreadable.
 */
public final class MapEntryInfo {
    public Long validity;
    public Long globalValidity;
    public boolean precomputedRoutes;

    /**
     * True while the expiry date has not passed; the clock is the server-synchronised one, so a
     * device clock set back does not extend it. A null (unreadable) date is never valid.
     */
    public final boolean isValidAt(Long expiry) {
        if (expiry == null) {
            return false;
        }
        return JsonHelper.InstanceHolder.instance.toServerTime(System.currentTimeMillis()) <= expiry;
    }
}
