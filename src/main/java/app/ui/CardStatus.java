/*
 * Mutable holder pairing a card status code (0 not set, 1 start, 2 stop) with menu texts and a
 * timestamp.
 */
package app.ui;

public final class CardStatus {
    public static final int NOT_SET = 0;
    public static final int START = 1;
    public static final int STOP = 2;

    public int cardStatus = NOT_SET;
    public String cardStatusMenuTitle = "";
    public String cardStatusDateTimeMenuCaption = "";
    public long cardStatusDateTime = 0;
}
