package app.ui;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

/**
 * An application base class that installs MultiDex.
 *
 * <p>Delegates to {@link MultiDexHelper#install(Context, File, File)} for the
 * actual installation work.
 */
public class MultiDexApplication extends Application {

    /**
     * Attaches the base context and, unless already done, installs MultiDex
     * using the application's source and data directories.
     *
     * @param context the base context
     */
    @Override
    public final void attachBaseContext(final Context context) {
        super.attachBaseContext(context);

        // The static flag prevents a second installation when attachBaseContext runs again in the
        // same process.
        if (!MultiDexHelper.installed) {
            try {
                ApplicationInfo appInfo = null;
                try {
                    // A RuntimeException here is ignored; with no ApplicationInfo, installation is
                    // skipped without any error.
                    appInfo = this.getApplicationInfo();
                } catch (final RuntimeException unused) {
                }

                if (appInfo != null) {
                    MultiDexHelper.install(
                            this,
                            new File(appInfo.sourceDir),
                            new File(appInfo.dataDir));
                }
            } catch (final Exception e) {
                // Any install failure aborts startup as an unchecked exception carrying only the
                // original message.
                throw new RuntimeException(
                        "MultiDex installation failed (" + e.getMessage() + ").");
            }
        }
    }
}
