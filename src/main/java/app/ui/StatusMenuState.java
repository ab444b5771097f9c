/*
 * Holds a status menu date defaulting to -1 and an empty perso string.
 */
package app.ui;

public final class StatusMenuState {
    public long statusMenuDate = -1L;
    public String statusMenuPerso = "";
}
