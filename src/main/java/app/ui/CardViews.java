/*
 * Plain holder with one public, mutable TextView field and no logic.
 */
package app.ui;

import android.widget.TextView;

public final class CardViews {

    public TextView text;
}
