/*
 * Final subclass of CloseableTagStore that adds no members or behavior.
 */
package app.ui;

public final class DefaultHelper extends CloseableTagStore {

}
