/*
 * Holds named int identifiers as public static final constants, so uses of them are inlined at
 * compile time and the class never needs an instance.
 */
package app.ui;

public final class DrawableIds {
    public static final int abc_vector_test = 2131230804;
    /**
     * The notification entries take consecutive values, each one above the previous, so their
     * order here matches their numeric order.
     */
    public static final int notification_action_background = 2131231299;
    public static final int notification_bg = 2131231300;
    public static final int notification_bg_low = 2131231301;
    public static final int notification_bg_low_normal = 2131231302;
    public static final int notification_bg_low_pressed = 2131231303;
    public static final int notification_bg_normal = 2131231304;
    public static final int notification_bg_normal_pressed = 2131231305;
    public static final int notification_icon_background = 2131231306;
    public static final int notification_template_icon_bg = 2131231307;
    public static final int notification_template_icon_low_bg = 2131231308;
    public static final int notification_tile_bg = 2131231309;
    public static final int notify_panel_notification_icon_bg = 2131231310;
}
