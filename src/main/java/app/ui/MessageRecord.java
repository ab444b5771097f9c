/*
 * A mutable record for one message entry: id, name and timestamp come from the constructor, and
 * the other fields are set through setters. The display time is formatted once in the constructor
 * from the initial timestamp and is final, so a later setTimestamp changes getTimestamp but not
 * getTime.
 */
package app.ui;

import android.text.format.DateFormat;

public final class MessageRecord {
    /**
     * start, stop and status read 0, and enteredData, account, messageId and nameTranslable read
     * null or false, until their setters run.
     */
    private long start;
    private long stop;
    private String enteredData;
    private int status;
    private final String time;
    private String name;
    private String account;
    private long timestamp;
    private boolean nameTranslable;
    /**
     * Id and messageId are independent fields; setting one never changes the other.
     */
    private String Id;
    private String messageId;

    public MessageRecord(final String id, final String name, final long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
        time = DateFormat.format("yyyy.MM.dd\u00A0HH:mm", timestamp).toString();
        this.Id = id;
    }

    public final String getId() {
        return Id;
    }

    public final void setStop(final long stop) {
        this.stop = stop;
    }

    public final void setMessageId(String messageID) {
        this.messageId = messageID;
    }

    /**
     * Only the raw timestamp changes here; the time string keeps the value formatted in the
     * constructor.
     */
    public final void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public final String getMessageId() {
        return messageId;
    }

    public final void setId(final String id) {
        this.Id = id;
    }

    public final void setAccount(final String account) {
        this.account = account;
    }

    public final String getName() {
        return name;
    }

    public final String getEnteredData() {
        return enteredData;
    }

    public final boolean isNameTranslable() {
        return nameTranslable;
    }

    public final long getStop() {
        return stop;
    }

    public final void setStart(final long start) {
        this.start = start;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final void setStatus(final int status) {
        this.status = status;
    }

    public final String getAccount() {
        return account;
    }

    public final long getStart() {
        return start;
    }

    public final int getStatus() {
        return status;
    }

    public final void setEnteredData(final String enteredData) {
        this.enteredData = enteredData;
    }

    public final void setNameTranslable(final boolean nameTranslable) {
        this.nameTranslable = nameTranslable;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final String getTime() {
        return time;
    }
}
