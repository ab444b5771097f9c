/*
 * Declares an empty abstract generic class with no members.
 */
package app.ui;

public abstract class TypeHolder<T> {
}
