/*
 * Copies the generated R.id.view_tree_saved_state_registry_owner resource id into a static
 * constant.
 */
package app.ui;

import pl.renrovel.atrax_kt_mobile.R;

public final class ViewIds {
    public static final int view_tree_saved_state_registry_owner;

    static {
        view_tree_saved_state_registry_owner = R.id.view_tree_saved_state_registry_owner;
    }
}
