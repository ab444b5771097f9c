package app.ui;

public final class UrlFormatter {

    public static String buildUrl(Environment2 endpoint) {
        String base = endpoint.getBaseUrl();
        String paramString = endpoint.getQuery();

        // A null query leaves the base URL unchanged; an empty query still appends a bare "?".
        if (paramString != null) {
            base = base + "?" + paramString;
        }

        return base;
    }
}
