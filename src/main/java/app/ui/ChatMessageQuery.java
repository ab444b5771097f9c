/*
 * Loads chat messages in the background for the messages fragment. It reads the fragment's
 * selected speditor and takes the carrier id from the global server config's standby driver. It
 * then queries the chatMsgs table ordered by timestamp ascending. The cursor is null when the
 * static database handle is null, or when the query throws; that failure is logged.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.Objects;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class ChatMessageQuery extends DriverCardLoader {
	public final MessagesFragment store;
public ChatMessageQuery(MessagesFragment store, Context context) {
		super(context, null, null, null, null);
		this.store = store;
	}

	@Override
	public final Cursor loadInBackground() {
        	DatabaseHelper database = store.database;
        	Recipient selectedSpeditor = store.selectedSpeditor;
	String selectedSpeditorId=null;
	if (selectedSpeditor!=null) selectedSpeditorId = selectedSpeditor.getId();
	// String.valueOf turns a null account id into the text "null", so such a carrier matches only
	// NULL or 'all' recipients.
	String selectedCarrierId = AtraxKT.serverConfig.getStandbyDriver().accountID;
	Objects.requireNonNull(database);
            	Cursor cursor = null;
	if (DatabaseHelper.database != null) {
            		String query;
            		// ids are bound as query arguments
            		String[] args;
		// With no speditor selected, the sender is not filtered. Messages addressed to the
		// carrier, to no one (NULL) or to 'all' are all returned.
		if (selectedSpeditorId == null || selectedSpeditorId.isEmpty()) {
	            query = String.format("SELECT * FROM %s WHERE %s = ? OR %s ISNULL OR %s = 'all' ORDER BY %s ASC", "chatMsgs", "recipientId", "recipientId", "recipientId", "timestamp");
	            args = new String[] {String.valueOf(selectedCarrierId)};
	        }
	        		else {
	            			// With a speditor selected, a row must also come from that speditor or
	            			// have data_type 3 or 4. Those two numbers are formatted into the SQL
	            			// as literals, while the ids are bound.
	            			query = String.format("SELECT * FROM %s WHERE (%s = ? OR %s = '%s' OR %s = '%s') AND (%s = ? OR %s ISNULL OR %s = 'all') ORDER BY %s ASC", "chatMsgs", "senderId", "data_type", 3, "data_type", 4, "recipientId", "recipientId", "recipientId", "timestamp");
	            			args = new String[] {selectedSpeditorId, String.valueOf(selectedCarrierId)};
        }
	        try {
	            cursor = DatabaseHelper.database.rawQuery(query, args);
	        } catch (SQLiteException | IllegalStateException | NullPointerException e) {
	            LogFiles.logMessage("(Database:getFilteredData) ", e);
	        }     

	}
	        return cursor;
	}
}
