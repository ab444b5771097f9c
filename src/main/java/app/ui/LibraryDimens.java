/*
 * Declares public int constants in four name groups: compat, fastscroll, item touch helper and
 * notification. Within each group the values run consecutively. All but three are initialized
 * inline, which makes them compile-time constants that the compiler copies into any class that
 * reads them. The three fastscroll fields are blank finals filled in by a static initializer
 * instead. Their values are therefore read from this class at runtime, and they cannot be used as
 * switch case labels.
 */
package app.ui;

/**
 * Defines raw dimension constants used by the support library.
 */
public final class LibraryDimens {
  public static final int compat_button_inset_horizontal_material = 2131165290;
  public static final int compat_button_inset_vertical_material = 2131165291;
  public static final int compat_button_padding_horizontal_material = 2131165292;
  public static final int compat_button_padding_vertical_material = 2131165293;
  public static final int compat_control_corner_material = 2131165294;
  public static final int compat_notification_large_icon_max_height = 2131165295;
  public static final int compat_notification_large_icon_max_width = 2131165296;
  /**
   * Blank final, so it has no value here; Java requires the static block below to assign each of
   * these three fields exactly once.
   */
  public static final int fastscroll_default_thickness;
  public static final int fastscroll_margin;
  public static final int fastscroll_minimum_range;
  public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165380;
  public static final int item_touch_helper_swipe_escape_max_velocity = 2131165381;
  public static final int item_touch_helper_swipe_escape_velocity = 2131165382;
  public static final int notification_action_icon_size = 2131165630;
  public static final int notification_action_text_size = 2131165631;
  public static final int notification_big_circle_margin = 2131165632;
  public static final int notification_content_margin_start = 2131165633;
  public static final int notification_large_icon_height = 2131165634;
  public static final int notification_large_icon_width = 2131165635;
  public static final int notification_main_column_padding_top = 2131165636;
  public static final int notification_media_narrow_margin = 2131165637;
  public static final int notification_right_icon_size = 2131165638;
  public static final int notification_right_side_padding_top = 2131165639;
  public static final int notification_small_icon_background_padding = 2131165640;
  public static final int notification_small_icon_size_as_large = 2131165641;
  public static final int notification_subtext_size = 2131165642;
  public static final int notification_top_pad = 2131165643;
  public static final int notification_top_pad_large_text = 2131165644;

  static {
    // Runs once, when the class is first initialized. Reading any of these three fields therefore
    // loads and initializes LibraryDimens first.
    fastscroll_default_thickness = 2131165367;
    fastscroll_margin = 2131165368;
    fastscroll_minimum_range = 2131165369;
  }
}
