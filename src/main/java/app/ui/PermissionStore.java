/*
 * Wraps one untyped store whose concrete kind is fixed by the constructor argument, and each
 * method casts it to the kind it needs. parsePermissions needs the type 6 JSON helper,
 * getFloatValue needs a HashMap from type 1 or 2, and removeListener needs the Set from type 5.
 * Calling a method on a store of another kind throws ClassCastException. parsePermissions turns a
 * server JSON reply into the standby driver's feature flags and also mirrors one flag into the
 * global server configuration.
 */
package app.ui;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class PermissionStore {
    public Object store;

    // The kind of object held in store depends on the given type.
    public PermissionStore(int type) {
        // Types 1 and 2 both give a HashMap. Every value other than 1, 2, 5 and 6, including 0, 3,
        // 4 and negatives, falls through to an ArrayDeque.
        switch (type) {
            case 1:
                this.store = new HashMap();
                return;
            case 2:
                this.store = new HashMap();
                return;
            case 5:
                this.store = new LinkedHashSet();
                return;
            case 6:
                // This reuses the shared JsonHelper instance instead of allocating a new one.
                this.store = JsonHelper.InstanceHolder.instance;
                return;
            default:
                this.store = new ArrayDeque();
                return;
        }
    }

    /**
     * Scans the "permissions" array for a group whose category is KT4 and maps the ids of its
     * items to sixteen local flags. The flags are written out only after the whole parse succeeds.
     */
    public final void parsePermissions(ServerConfig sessionState, JSONObject json) {
        // Every flag starts false, so any id missing from the KT4 group, or a reply with no KT4
        // group at all, ends up disabled.
        boolean statusesEnabled = false;
        boolean sygicMapsEnabled = false;
        boolean messagesEnabled = false;
        boolean messagesRecipientEnabled = false;
        boolean ordersEnabled = false;
        boolean documentsEnabled = false;
        boolean tempsPreviewEnabled = false;
        boolean dddFilesEnabled = false;
        boolean autoStartAtBootCompleted = false;
        boolean drivercardEnabled = false;
        boolean locationEnabled = false;
        boolean acceptanceReport = false;
        boolean sosWidget = false;
        boolean trailerLock = false;
        boolean showETollSent = false;
        boolean chatTranslation = false;
        try {
            // getJSONArray throws JSONException when the key is missing, which sends control to
            // the catch below and leaves the settings untouched.
            JSONArray permissionGroups = json.getJSONArray("permissions");
            for (int i = 0; i < permissionGroups.length(); i++) {
                // The cast assumes each entry of the array is a JSON object.
                JSONObject group = (JSONObject) permissionGroups.get(i);
                // Only the first group of the KT4 category is read.
                if (((JsonHelper) this.store).getStringOrEmpty(group, "category").equals("KT4")) {
                    JSONArray items = group.getJSONArray("items");
                    for (int i2 = 0; i2 < items.length(); i2++) {
                        JSONObject item = (JSONObject) items.get(i2);
                        // Ids that match no case are ignored. If an id appears twice, the later
                        // item's value wins because it overwrites the earlier one.
                        switch (((JsonHelper) this.store).getStringOrEmpty(item, "id")) {
                            case "KT4MENUSTATUS":
                                statusesEnabled = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4MENUSYGICNAVIGATION":
                                sygicMapsEnabled = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4MENUORDERS":
                                ordersEnabled = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4MENUMESSAGES":
                                messagesEnabled = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4FORWARDERS":
                                messagesRecipientEnabled = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4MENUDOCUMENTS":
                                documentsEnabled = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4MENUTEMPSPREVIEW":
                                tempsPreviewEnabled = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4MENUDDDFILES":
                                dddFilesEnabled = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4AUTOSTARTBOOTCOMPLETED":
                                autoStartAtBootCompleted = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4MENUDRIVERCARD":
                                drivercardEnabled = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4LOCATION":
                                locationEnabled = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4ACCEPTANCEREPORT":
                                acceptanceReport = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4SOS":
                                sosWidget = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "TRAILERLOCK":
                                trailerLock = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4SHOWETOLLSENTID":
                                showETollSent = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            case "KT4CHATTRANSLATION":
                                chatTranslation = ((JsonHelper) this.store).getBooleanOrFalse(item, "enabled", Boolean.FALSE);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            // Because every assignment comes after the try block, a failure partway through
            // discards the partial results. The driver's previous flags then stay exactly as they
            // were.
            LogFiles.logMessage("(parsePermissions:JSONObject parse) ", e);
            return;
        }
        // All sixteen parsed flags are copied onto the standby driver's permissions object of the
        // given configuration.
        FeatureFlags permissionSettings = sessionState.getStandbyDriver().permissions;
        permissionSettings.statusesEnabled = statusesEnabled;
        permissionSettings.sygicMapsEnabled = sygicMapsEnabled;
        permissionSettings.messagesEnabled = messagesEnabled;
        permissionSettings.messagesRecipientEnabled = messagesRecipientEnabled;
        permissionSettings.ordersEnabled = ordersEnabled;
        permissionSettings.documentsEnabled = documentsEnabled;
        permissionSettings.tempsPreviewEnabled = tempsPreviewEnabled;
        permissionSettings.dddFilesEnabled = dddFilesEnabled;
        permissionSettings.autoStartAtBootCompleted = autoStartAtBootCompleted;
        permissionSettings.drivercardEnabled = drivercardEnabled;
        permissionSettings.locationEnabled = locationEnabled;
        permissionSettings.acceptanceReport = acceptanceReport;
        permissionSettings.sosWidget = sosWidget;
        permissionSettings.trailerLock = trailerLock;
        permissionSettings.showETollSent = showETollSent;
        permissionSettings.chatTranslation = chatTranslation;
        // This flag is also copied to the global AtraxKT.serverConfig, not only to the
        // sessionState argument.
        AtraxKT.serverConfig.autoStartAtBootCompleted = autoStartAtBootCompleted;
        // Settings and About are switched on after every successful parse, whatever the JSON says.
        permissionSettings.settingsEnabled = true;
        permissionSettings.aboutEnabled = true;
    }

    /**
     * Looks up a two-level map from key to a map from valueName to float[], and returns the first
     * element of that array. Every missing level, null or empty array gives NaN. For example,
     * {"gps": {"speed": [3.5, 1.0]}} yields 3.5 for ("gps", "speed"). Callers must test the result
     * with Float.isNaN, because NaN never equals itself.
     */
    public final float getFloatValue(Object key, String valueName) {
        float f;
        if (!((HashMap) this.store).containsKey(key)) {
            return Float.NaN;
        }
        HashMap hashMap = (HashMap) ((HashMap) this.store).get(key);
        if (hashMap == null || !hashMap.containsKey(valueName)) {
            return Float.NaN;
        }
        // The cast assumes that every value stored under valueName is a float array.
        float[] values = (float[]) hashMap.get(valueName);
        if (values != null) {
            if (values.length > 0) {
                f = values[0];
                return f;
            }
        }
        f = Float.NaN;
        return f;
    }

    /**
     * This needs the Set store of type 5, and it locks on this instance. Removing a listener that
     * is not present leaves the set unchanged.
     */
    public final synchronized void removeListener(Object gpsSettingsListener) {
        ((Set) this.store).remove(gpsSettingsListener);
    }
}
