/*
 * Declares a final class with no members, so it holds nothing and cannot be subclassed.
 */
package app.ui;

public final class OrderViewConstants {
}
