/*
 * The single-constant enum gives one shared listener that needs no fields. Every click on it exits
 * the whole application, whichever view was clicked.
 */
package app.ui;

import android.view.View;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

/**
 * Button actions shared by dialogs that need no state. closeAction ends the application (used
 * after a failed forced update, whose dialog asks the driver to start the app again).
 */
public enum DialogAction implements View.OnClickListener {
    closeAction;

    @Override
    public void onClick(View view) {
        AtraxKT.exitApplication();
    }
}
