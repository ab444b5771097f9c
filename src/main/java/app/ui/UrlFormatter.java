package app.ui;

import okhttp3.HttpUrl;

public final class UrlFormatter {

    public static String buildUrl(HttpUrl endpoint) {
        String base = endpoint.encodedPath();
        String paramString = endpoint.encodedQuery();

        // A null query leaves the base URL unchanged; an empty query still appends a bare "?".
        if (paramString != null) {
            base = base + "?" + paramString;
        }

        return base;
    }
}
