/*
 * Declares an empty abstract class that holds no state and defines no methods.
 */
package app.ui;

public abstract class BaseHolder {

}
