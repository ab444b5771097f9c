/*
 * Loads the translation file for the standby driver's language from the internal "translations"
 * directory and parses four JSON sections into flat string maps keyed by section name. After
 * parsing, it overwrites a few entries with text from the app's string resources. The static
 * getInstance caches one shared instance and rebuilds it whenever the configured language differs
 * from the one last loaded. The static lookup helpers resolve a section and key against such a
 * map, falling back to a caller default or to the key itself.
 */
package app.ui;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class Translations {
    /**
     * Used to read string resources in the constructor; set on every getInstance call, or taken
     * from AtraxKT when still null.
     */
    public static Context appContext;
    public static Translations instance = null;
    /**
     * Language of the most recently built instance; getInstance compares it with the current
     * configuration to decide whether to rebuild.
     */
    public static String language;
    /**
     * Set by translateOrKey whenever it returns a raw key; nothing shown here resets it.
     */
    public static boolean fallbackUsed;
    /**
     * Section name such as "messages_status" or "scheduler" mapped to key-to-text pairs; sections
     * that are absent or have no string values are left out.
     */
    public final HashMap<String, Map<String, String>> translations;

    public Translations() {
        language = AtraxKT.serverConfig.getStandbyDriver().language;
        // For language "pl" the file read is translationsPath() + separator + "pl.json".
        final String fileName = language.concat(".json");
        final String filePath = translationsPath().concat(AtraxKT.pathSeparator).concat(fileName);
        final ConfigStore fileUtils = ConfigStore.InstanceHolder.INSTANCE;
        String fileContent = null;
        // A missing, unreadable or empty file leaves the map empty, so the resource overrides
        // below find no sections and add nothing.
        if (fileUtils.fileExists(filePath)) {
            File file = new File(filePath);
            if (file.canRead()) {
                fileContent = fileUtils.readTextFromFile(filePath);
            }
        }
        translations = new HashMap<>();
        // parse content
        if (fileContent != null && !fileContent.isEmpty()) {
            parseTranslations(fileContent);
        }
        // add basic texts
        if (appContext == null) {
            appContext = AtraxKT.appContext;
        }
        // Resource texts only replace or add keys in sections that came from the file; they never
        // create a section.
        final Map<String, String> msgStatus = translations.get("messages_status");
        if (msgStatus != null) {
            msgStatus.put("on", appContext.getString(R.string.continuous));
            msgStatus.put("off", appContext.getString(R.string.off));
            msgStatus.put("periodic", appContext.getString(R.string.intermittent));
        }
        final Map<String, String> defaultSettings = translations.get("defaultSettings");
        if (defaultSettings != null) {
            defaultSettings.put("questions", appContext.getString(R.string.questions));
        }
    }

    private void parseTranslations(String input) {
        JSONObject obj = null, part = null;
        String context = "(parseTranslations:JSONObject parse) ";
        try {
            obj = new JSONObject(input);
            context = "(parseTranslations:getJSONObject:messages) ";
            // If the text is not valid JSON or has no "messages" object, parsing stops here and no
            // section is loaded, not even those outside "messages".
            part = obj.getJSONObject("messages");
        } catch (JSONException err) {
            LogFiles.logMessage(context, err);
            return;
        }
        try {
            // The "status" object inside "messages" is stored under the flattened name
            // "messages_status".
            final Map<String, String> status = parseStringMap(part.getJSONObject("status"), "messages_status");
            if (status != null) {
                translations.put("messages_status", status);
            }
        } catch (JSONException err) {
            LogFiles.logMessage("(parseTranslations:getJSONObject:getJSONObject) ", err);
        }
        try {
            final Map<String, String> transportOrder = parseStringMap(obj.getJSONObject("transportOrder"), "transportOrder");
            if (transportOrder != null) {
                translations.put("transportOrder", transportOrder);
            }
        } catch (JSONException err) {
            LogFiles.logMessage("(parseTranslations:getJSONObject:transportOrder:getJSONObject) ", err);
        }
        // when "settings" is missing, "defaultSettings" is looked up in "messages"
        try {
            part = obj.getJSONObject("transportOrder").getJSONObject("settings");
        } catch (JSONException err) {
            LogFiles.logMessage("(parseTranslations:getJSONObject:transportOrder:settings) ", err);
        }
        try {
            // If "settings" could not be read, part still holds the "messages" object, so this
            // reads messages.defaultSettings instead.
            final Map<String, String> defaultSettings = parseStringMap(part.getJSONObject("defaultSettings"), "defaultSettings");
            if (defaultSettings != null) {
                translations.put("defaultSettings", defaultSettings);
            }
        } catch (JSONException err) {
            LogFiles.logMessage("(parseTranslations:getJSONObject:defaultSettings:getJSONObject) ", err);
        }
        try {
            final Map<String, String> scheduler = parseStringMap(obj.getJSONObject("transportOrder").getJSONObject("scheduler"), "scheduler");
            if (scheduler != null) {
                translations.put("scheduler", scheduler);
            }
        } catch (JSONException err) {
            LogFiles.logMessage("(parseTranslations:getJSONObject:scheduler:getJSONObject) ", err);
        }
        if (translations.isEmpty()) {
        }
    }

    /**
     * Keeps only the entries whose value is a JSON string; numbers, booleans and nested objects
     * are skipped. Returns null for a null object, for an object with no string values, or if any
     * value lookup throws, discarding the entries already collected.
     */
    public final Map<String, String> parseStringMap(JSONObject obj, String name) {
        if (obj == null) {
            return null;
        }
        Map<String, String> res = new HashMap<>();
        Iterator<String> iterator = obj.keys();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            try {
                final Object o = obj.get(key);
                if (o.getClass() == String.class) {
                    res.put(key, (String) o);
                }
            } catch (JSONException err) {
                LogFiles.logMessage("(parseTranslations:iter " + name + " JSONObject) ", err);
                return null;
            }
        }
        if (res.isEmpty()) {
            res = null;
        }
        return res;
    }

    public static String translationsPath() {
        // Builds the internal directory path plus separator plus "translations", with no trailing
        // separator.
        return new File(new StringBuilder().append(LogFiles.internalDir).append(AtraxKT.pathSeparator).append("translations").toString()).toString();
    }

    /**
     * Returns stringDefault when the map is null or empty, the key is null, or the section or key
     * is missing; for example a missing "scheduler" section yields the default.
     */
    public static String translateOrDefault(Map<String, Map<String, String>> translation, String section, String key, String stringDefault) {
        if (translation == null || translation.isEmpty() || key == null) {
            return stringDefault;
        }
        final Map<String, String> s = translation.get(section);
        if (s == null || s.isEmpty()) {
            return stringDefault;
        }
        final String res = s.get(key);
        return res == null ? stringDefault : res;
    }

    /**
     * Unlike translateOrDefault, a missing section or key returns the key itself and sets
     * fallbackUsed. A null or empty map or a null key still returns stringDefault and leaves the
     * flag unchanged.
     */
    public static String translateOrKey(Map<String, Map<String, String>> translation, String section, String key, String stringDefault) {
        if (translation == null || translation.isEmpty() || key == null) {
            return stringDefault;
        }
        final Map<String, String> s = translation.get(section);
        if (s == null || s.isEmpty()) {
            fallbackUsed = true;
            return key;
        }
        final String res = s.get(key);
        if (res == null) {
            fallbackUsed = true;
            return key;
        }
        return res;
    }

    public static Translations getInstance(Context context) {
        appContext = context;
        // Comparing with the static language makes a change of the standby driver's language force
        // a reload of the matching file.
        if (instance == null || !AtraxKT.serverConfig.getStandbyDriver().language.equals(language)) {
            synchronized (Translations.class) {
                instance = new Translations();
            }
        }
        return instance;
    }

}
