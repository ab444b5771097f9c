/*
 * Application subclass that, in onCreate, publishes itself and its context through static fields.
 * It then initialises log paths, Knox detection and the global server configuration, and derives
 * the tablet and orientation flags. It also tracks live activities through lifecycle callbacks, so
 * exitApplication can finish them all before killing the process.
 */
package pl.renrovel.jatrax_kt_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import app.ui.CounterLists;
import app.ui.KnoxPolicyManager;
import app.ui.LogFiles;
import app.ui.MultiDexApplication;
import app.ui.ServerConfig;
import app.ui.SessionProvider;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * The application: holds the process-wide state the activities, fragments and the service share.
 */
public class AtraxKT extends MultiDexApplication
{
    /** Joins the segments of every path the app builds. */
    public static final String pathSeparator = "/";

    public static AtraxKT instance;
    public static Context appContext;

    /** The global server settings and the two driver slots. */
    public static ServerConfig serverConfig = new ServerConfig(SessionProvider.getDefaultLanguage());
    /** Read chat and order messages, refreshed from the database. */
    public static CounterLists counters = new CounterLists();

    /** Server time (ms) at the last sync and the elapsed realtime of that sync. */
    public static long serverTimeMillis, serverTimeElapsedRealtime;

    public static boolean knoxProfileApplied, knoxSequenceDone, skipKnox, rooted;

    /** Live activities keyed by {@code getClass().toString()}. */
    public static final HashMap<String, Activity> activities = new HashMap<>();

    public static boolean mainActivityActive, loginPending, usbAttached, usbReceiverRegistered,
            overlayEnabled, messagesAllowed, keepEmptyLayout, showReadOrderSpace, isTablet,
            isLandscapeOrientation, stopping;

    /** The photo the camera wrote last, and the request code it was started with. */
    public static String capturedPhotoPath;
    public static int captureRequestCode;

    public static final String tag = "AtraxKT";
    public static final Random random = new Random();
    public static Foreground_Service foregroundService;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();

        LogFiles.initPaths(this);
        KnoxPolicyManager.detectKnoxSdk(this);
        // Runs after instance and appContext are published, so the code these calls reach can
        // already use those statics. serverConfig itself was created at class load and is only
        // filled here.
        serverConfig.loadGlobalConfig(this);

        Configuration configuration = getResources().getConfiguration();
        // The mask isolates the screen size class, so LARGE or XLARGE counts as a tablet and a
        // NORMAL phone screen gives false.
        isTablet = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // Tablets are treated as landscape from the start; phones are not.
        isLandscapeOrientation = isTablet;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
                // Keyed by class name, so a second live instance of the same activity class
                // replaces the first in the map.
                activities.put(activity.getClass().toString(), activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
                // The two-argument remove drops the entry only while it still maps to this
                // activity, so destroying an older instance does not evict a newer one of the same
                // class.
                activities.remove(activity.getClass().toString(), activity);
            }

            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
    }

    /** Finishes every live activity, then ends the process. */
    public static void exitApplication()
    {
        // A copy is iterated, so removals made by onActivityDestroyed while the loop runs cannot
        // disturb it.
        for (Activity activity : new ArrayList<>(activities.values()))
            activity.finish();
        exitProcess();
    }

    public static void exitProcess()
    {
        // Ends this process at once, with no further lifecycle callbacks.
        Process.killProcess(Process.myPid());
    }

    /** Forgets the Knox profile state, so the next login applies it again. */
    public static void clearKnox()
    {
        knoxProfileApplied = false;
        knoxSequenceDone = false;
    }
}
