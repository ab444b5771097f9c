package app.ui;

/**
 * Holds buffer sink object.
 */
public abstract class ConnectionHolder
{
   /**
    * Shared static field; it stays null until assigned, so readers must handle null.
    */
   public static okio.Sink sink = null; // NOPMD
}
