/*
 * Writes a chosen value into one column of a stored chat message, then drops its id from the
 * fragment's processed set, stops scrolling and posts a UI refresh to the main thread.
 */
package app.ui;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;

public final class MessageDeleter {
    public final MessagesFragment model;
    public final String column;

    public MessageDeleter(MessagesFragment model, String column) {
        this.model = model;
        this.column = column;
    }

    public final void updateMessageField(String messageId, String selectedOption) {
        // A null or empty option leaves everything unchanged.
        if (selectedOption != null && !selectedOption.isEmpty()) {
            ContentValues values = new ContentValues();
            // The where clause doubles single quotes, so id a'b becomes message_id='a''b'.
            values.put(this.column, selectedOption);

            // Update database
            model.database.updateChatMsg(values, "message_id".concat("='").concat(messageId.replace("'", "''")).concat("'"));

            // Ensure the message gets updated in UI
            removeFromCache(messageId);
            model.scrollMode = Messages_helper.scrollMsg.doNotScroll;
            new Handler(Looper.getMainLooper()).post(new UiTask(this, 6));
        }
    }

    public final void removeFromCache(String messageId) {
        model.processedIds.remove(messageId);
    }
}
