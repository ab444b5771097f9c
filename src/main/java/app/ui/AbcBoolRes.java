/*
 * Holds two integer resource identifiers for boolean flags; one is assigned in a static block.
 */
package app.ui;

public final class AbcBoolRes {

    public final static int abc_config_actionMenuItemAllCaps = 2131034113;

    public final static int abc_action_bar_embed_tabs;

    static {
        abc_action_bar_embed_tabs = 2131034112;
    }

}
