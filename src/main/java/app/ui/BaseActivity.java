/*
 * Base activity for the app's screens; its only helper installs a given toolbar as the support
 * action bar.
 */
package app.ui;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The AppCompat activity every screen of the app builds on.
 */
public class BaseActivity extends AppCompatActivity
{
    /** Makes the screen's own toolbar its action bar. */
    public final void setupToolbar(Toolbar toolbar)
    {
        setSupportActionBar(toolbar);
    }
}
