package app.ui;

/**
 * Menu flags set when the login screen opens the next screen: whether the bundled status menu
 * definition (assets menu/index.json) is present.
 */
public final class MenuFlags {
    // true when menu/index.json carries a menuDate, false when it is missing or unreadable
    public static boolean statusMenuPresent;
}
