/*
 * Subclassing TypeToken lets Gson capture NewsList as the target type at runtime.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

class NewsListTypeToken extends TypeToken<NewsList> {

    public NewsListTypeToken() {}
}
