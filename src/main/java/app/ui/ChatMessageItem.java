/*
 * Plain value holder for one message entry. The sender, recipient and message ids are fixed when
 * the object is built, while the timestamp and the count can still be changed afterwards.
 */
package app.ui;

/**
 * One unread incoming chatMsgs row as the message counters keep it: when it arrived, who sent it
 * to whom, and its message id. count is used when entries are grouped per sender.
 */
public final class ChatMessageItem {
    /**
     * Unlike the id fields this is not final, so setTimestamp can replace the arrival time of an
     * existing entry.
     */
    private long timestamp;
    private final String senderId;
    private final String recipientId;
    private final String messageId;
    /**
     * The constructor does not set this field, so it is 0 until setCount is called.
     */
    private int count;

    public ChatMessageItem(long timestamp, String senderId, String recipientId, String messageId) {
        this.timestamp = timestamp;
        this.senderId = senderId;
        this.recipientId = recipientId;
        this.messageId = messageId;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final String getSenderId() {
        return senderId;
    }

    public final String getRecipientId() {
        return recipientId;
    }

    public final String getMessageId() {
        return messageId;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }
}
