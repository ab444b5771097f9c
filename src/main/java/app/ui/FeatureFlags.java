/*
 * Holds eighteen independent public boolean switches, each false until set.
 */
package app.ui;

/**
 * Because the class is Cloneable, Object.clone copies every field instead of throwing
 * CloneNotSupportedException.
 */
public final class FeatureFlags implements Cloneable {
    public boolean dddFilesEnabled;
    public boolean aboutEnabled;
    public boolean statusesEnabled;
    public boolean messagesEnabled;
    public boolean drivercardEnabled;
    public boolean locationEnabled;
    public boolean ordersEnabled;
    public boolean documentsEnabled;
    public boolean settingsEnabled;
    public boolean sygicMapsEnabled;
    public boolean autoStartAtBootCompleted;
    public boolean sosWidget;
    public boolean trailerLock;
    public boolean showETollSent;
    public boolean chatTranslation;
    public boolean messagesRecipientEnabled;
    public boolean tempsPreviewEnabled;
    public boolean acceptanceReport;
}
