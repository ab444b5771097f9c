package app.ui;

import pl.renrovel.atrax_kt_mobile.R;

// Resource id of the view tree lifecycle owner tag
public final class LifecycleIds {
  /**
   * Holds the same value as the generated R.id entry of that name.
   */
  public static final int view_tree_lifecycle_owner = R.id.view_tree_lifecycle_owner;

}
