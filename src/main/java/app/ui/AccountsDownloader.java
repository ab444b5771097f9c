package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class AccountsDownloader {
    public final ActivationHelper httpHelper = ActivationHelper.InstanceHolder.instance;
    public final JsonHelper settings = JsonHelper.InstanceHolder.instance;
    public final ConfigStore storage = ConfigStore.InstanceHolder.INSTANCE;

    /**
     * Any status other than 200, or an empty response map, becomes -19 with a localized message
     * and is returned before anything is saved.
     */
    public static ActivationHelper.HttpResult getAccountsFromServer(Context context, ServerConfig sessionState, long currentTime) {
        // Fetch account data from the server
        ActivationHelper.HttpResult requestResult = ActivationHelper.InstanceHolder.instance.sendRequest(context, sessionState, "accounts", "accounts_GET");
        
        // The response must be HTTP 200 with a non-null, non-empty data map

        if (requestResult.statusCode != 200 || requestResult.respDataMap == null || 
            requestResult.respDataMap.isEmpty()) {
            LogFiles.logMessage("(getAccountsFromServer) connResult.error != OkHttp_helper.HTTP_REP__OK || " +
                    "connResult.respDataMap == null || connResult.respDataMap.isEmpty()", null);
            
            // Return error result with appropriate error message
            requestResult.statusCode = -19;
            requestResult.message = context.getString(R.string.errorDownloadingAccounts);
        } else {
            // Successfully retrieved data
            requestResult.statusCode = 200;
            requestResult.message = "";
        }

        // Return if requestResult.statusCode is not 200
        if (requestResult.statusCode != 200) 
            return requestResult;


        JsonHelper hjson = JsonHelper.InstanceHolder.instance;

        // Extract the raw account data string from the response map
        String accountsData = (String) requestResult.respDataMap.get("RECEIVED_DATA");
        
        // If the data exists and is longer than two characters
        if (accountsData != null && accountsData.length() > 2) {
            // Save the account data to a local file named accounts.json if the directory is ready
            if(ConfigStore.InstanceHolder.INSTANCE.createDirectory(PathProvider.getPath()))
                ConfigStore.InstanceHolder.INSTANCE.saveFile_String(
                    PathProvider.getPath().concat(AtraxKT.pathSeparator).concat("accounts.json"), accountsData);
            
            // Update application settings to indicate accounts have been read and record the timestamp
            hjson.saveBoolPref(context, "common_cfg", "accountsReaded", true);
            // The timestamp is written only on success, so a later empty download leaves the
            // previous timestamp in place.
            hjson.saveLongPref(context, "common_cfg", "accountsReadedTS", currentTime);
        } else {
            // If data is missing, mark accounts as not read
            hjson.saveBoolPref(context, "common_cfg", "accountsReaded", false);
        }

        // Reset the result status code to success (200) and return
        requestResult.statusCode = 200;
        // Success is reported even when the file was skipped or the data was too short; callers
        // must read the accountsReaded flag to tell these apart.
        requestResult.message = "";
        return requestResult;
    }

    /**
     * Upserts by login: an existing row for that account is updated, otherwise a new row is
     * inserted.
     */
    public final boolean saveUser(AppSettings acc) {
        ContentValues values = new ContentValues();
        values.put("account", acc.login);
        values.put("id", acc.accountID);
        DatabaseHelper syncDatabaseHelper = DatabaseHelper.InstanceHolder.instance;
        boolean result = false; // default is error value
        // The returned Cursor must be closed whatever happens, hence the try-with-resources block
        try(Cursor cursor = syncDatabaseHelper.query("users", new String[]{"account"},
                "account = ?", new String[]{acc.login}, null)) {
            // A null cursor is handled like no match and leads to an insert.
            if (cursor != null && cursor.getCount() > 0) {
                // Update the user
                result = syncDatabaseHelper.updateRows("users", values, "account = ?", new String[]{acc.login});
            } else {
                // Add new user
                result = syncDatabaseHelper.insert("users", values);
            }
        }
        return result;
    }


}
