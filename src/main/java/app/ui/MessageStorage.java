package app.ui;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

/**
 * Reads the chat recipients that AccountsDownloader stored in accounts.json in the driver's data
 * folder.
 */
public final class MessageStorage {

    /**
     * Returns null when the file is missing, empty or cannot be parsed, so the caller downloads
     * the accounts again.
     */
    public final List<Recipient> getMessages() {
        String json = ConfigStore.InstanceHolder.INSTANCE.readTextFromFile(PathProvider.getPath().concat(AtraxKT.pathSeparator).concat("accounts.json"));
        if (json == null || json.isEmpty()) return null;
        try {
            AccountHolder holder = new Gson().fromJson(json, AccountHolder.class);
            return holder != null ? holder.getAccounts() : null;
        } catch (JsonParseException e) {
            LogFiles.logMessage("(MessageStorage:getMessages) ", e);
            return null;
        }
    }
}
