/*
 * Empty abstract base; it declares no members for subclasses.
 */
package app.ui;

public abstract class MessageTaskBase {
}
