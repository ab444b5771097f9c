/*
 * Decides whether bundled map files should be installed, then installs them from the app's assets
 * in a background task. checkLicenseValidity reads the maps content.info INI file and keeps the
 * latest PRODUCT validity plus the GLOBAL validity and precomputed-routes flag. It combines these
 * with the driver's map permission, the presence of Google Maps and the private APN setting.
 * MapCopyTask moves an older SygicLib folder into app-private storage and, unless a version marker
 * already matches, first waits for an ActivityActionTask posted to the main thread. It then copies
 * the Android asset folder, unzips each listed resource archive into Res while publishing
 * progress, and writes the marker.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipInputStream;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.helpers.utils.INIParser;

public final class ServiceHolder {


    /**
     * All flags start false; mapsAvailable and precomputedRoutesEnabled are set only when the
     * content.info sections could be loaded.
     */
    public static final class LicenseState {
        public boolean sygicMapsEnabled;
        public boolean mapsAvailable;
        public boolean precomputedRoutesEnabled;
        // also read as "navigation available" by the orders screen
        public boolean copyRequired;
    }

    public final LicenseState checkLicenseValidity() {

        MapEntryInfo mapModule = null;
        File extrStoragePrivateDir = AtraxKT.appContext.getExternalFilesDir(null);
        // With no external files directory, mapModule stays null, so both map flags stay false and
        // only the permission and device checks decide copyRequired.
        if (extrStoragePrivateDir == null) {
            LogFiles.logMessage("(checkLicenseValidity:getExternalFilesDir = null) ", null);
        } else {
            INIParser parser = new INIParser();
            String filepath = new File(extrStoragePrivateDir.getAbsolutePath(), "SygicLib").toString() + AtraxKT.pathSeparator + "Maps" + AtraxKT.pathSeparator + "content.info";

            // When this yields null, mapModule also stays null, with the same result as a missing
            // storage directory.
            Map<String, Properties> sections = parser.loadSections(filepath);

            if (sections != null) {
                mapModule = new MapEntryInfo();
                for (Map.Entry<String, Properties> entry : sections.entrySet()) {
                    String sectionName = entry.getKey();
                    // Matching is by prefix, so every section whose name begins with PRODUCT and
                    // has a maps key takes part.
                    if (sectionName.startsWith("PRODUCT")) {
                        String mapSection = entry.getValue().getProperty("maps", null);
                        if (mapSection != null) {
                            // keep the latest validity of all map products
                            Long validity = parseValidity(entry);
                            if (validity != null) {
                                // A product whose validity fails to parse returns null and is
                                // skipped rather than clearing an earlier value.
                                if (mapModule.validity == null || mapModule.validity < validity) {
                                    mapModule.validity = validity;
                                }
                            }
                        }
                    } else if (sectionName.startsWith("GLOBAL")) {
                        Long validity = parseValidity(entry);
                        // A later GLOBAL section overwrites an earlier one, and an unparseable
                        // validity stores null here.
                        mapModule.globalValidity = validity;
                        String value = entry.getValue().getProperty("precomputedRoutes", "");
                        // Only the exact, case-sensitive value "yes" turns precomputed routes on;
                        // a missing key gives "" and so false.
                        mapModule.precomputedRoutes = value.equals("yes");
                    }
                }
            }
        }

        LicenseState state = new LicenseState();
        state.sygicMapsEnabled = AtraxKT.serverConfig.getStandbyDriver().permissions.sygicMapsEnabled;
        if (mapModule != null) {
            state.mapsAvailable = mapModule.isValidAt(mapModule.validity);
            boolean precomputedRoutes = mapModule.isValidAt(mapModule.globalValidity) && mapModule.precomputedRoutes;
            // Precomputed routes count only when the maps themselves are available as well.
            state.precomputedRoutesEnabled = state.mapsAvailable && precomputedRoutes;
        }

        boolean deviceOk = DeviceCheck.isGoogleMapsInstalled();

        // Equivalent to (!sygicMapsEnabled || !precomputedRoutesEnabled) && (!deviceOk ||
        // privateAPN); for example, permission off, Google Maps installed and no private APN skips
        // this return and sets copyRequired.
        if ((!state.sygicMapsEnabled && !deviceOk) ||
                (!state.sygicMapsEnabled && AtraxKT.serverConfig.privateAPN) ||
                (state.sygicMapsEnabled && !state.precomputedRoutesEnabled && !deviceOk) ||
                (state.sygicMapsEnabled && !state.precomputedRoutesEnabled && AtraxKT.serverConfig.privateAPN)) {

            return state;
        }


        state.copyRequired = true;

        return state;
    }

    /**
     * Converts the section's "validity" value to epoch milliseconds in the default time zone,
     * returning null for text that does not parse.
     */
    public final Long parseValidity(Map.Entry<String, Properties> entry) {
        String validityString = entry.getValue().getProperty("validity", null);
        if (validityString != null) {
            try {
                // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from
                // being shared.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
                Date date = sdf.parse(validityString);
                return date.getTime();
            } catch (ParseException e) {
                return null;
            }
        } else {
            // no validity given: far-future date
            return 48282134400000L;
        }
    }


    /**
     * Runs the map file installation off the UI thread; the result is true only when every listed
     * archive was extracted and the version marker was written.
     */
    public static final class MapCopyTask extends AsyncTask<Void, Integer, Boolean> {

        public final JsonHelper config = JsonHelper.InstanceHolder.instance;
        public final ConfigStore fileUtils = ConfigStore.InstanceHolder.INSTANCE;
        /**
         * Older location on shared external storage; if present, its contents are moved into
         * app-private storage before copying.
         */
        public final File sygicDir = new File(Environment.getExternalStorageDirectory().getPath(), "SygicLib");

        /**
         * Held weakly so the task does not keep a finished activity alive; it is fetched again
         * before each use because it may be collected meanwhile.
         */
        public final WeakReference<Activity> activityRef;
        public final WaitForConnectionFragment.ConnectionListener callback;
        /**
         * Created only in onPreExecute, and only when the older folder exists, so the other
         * callbacks must allow for null.
         */
        public ProgressDialog progressDialog;

        public MapCopyTask(Activity activity, WaitForConnectionFragment.ConnectionListener callback) {
            this.activityRef = new WeakReference<>(activity);
            this.callback = callback;
        }

        @Override
        public final Boolean doInBackground(Void... voids) {

            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return false;

            File extrStoragePrivateDir = activity.getExternalFilesDir(null);

            if (extrStoragePrivateDir == null) {
                LogFiles.logMessage("(copySygicMapFiles:getExternalFilesDir = null) ", null);
            } else {
                String extrStorageSygicDir = new File(extrStoragePrivateDir.getAbsolutePath(), "SygicLib").toString();
                String fnRdyTxt = new File(extrStorageSygicDir, "filesVersion").toString();

                File sygicLibDir = new File(extrStoragePrivateDir.getAbsolutePath(), "SygicLib");

                // Moving comes first so that files from the old location are in place before the
                // version check; a failed move ends the task with false.
                if (sygicDir.exists()) {
                    if (fileUtils.moveFileOrDirectory(sygicDir, sygicLibDir))
                        LogFiles.logMessage("(Sygic files rebuild: OK!) ", null);
                    else {
                        LogFiles.logMessage("(copySygicMapFiles:moveDirectory error) ", null);
                        return false;
                    }
                }

                activity = activityRef.get();
                if (activity == null || activity.isFinishing())
                    return false;

                // Below 6 the marker is not checked and the copy always runs; for example, a fresh
                // pref of 0 copies and then stores 6, and a later run with the marker "20.3.0"
                // returns false without copying.
                int forceUpdateFiles = config.getIntPref(activity, "sygic_cfg", "forceUpdateFiles", 0);
                boolean forceUpdate = true;
                if (forceUpdateFiles >= 6) {
                    String checkVersion = fileUtils.readTextFromFile(fnRdyTxt);
                    if ("20.3.0".equalsIgnoreCase(checkVersion))
                        return false;
                    forceUpdate = false;
                }

                final LicenseReader licenseReader = new LicenseReader(activity);
                String fnResources = "SygicLib" + AtraxKT.pathSeparator + "res_ansi.txt";
                // An empty resource list skips all copying and the task returns false.
                String resTxt = licenseReader.readText(fnResources, true);
                if (!resTxt.isEmpty()) {

                    // The pref is raised before copying, but the marker is written only on
                    // success, so a failed copy is still retried on the next run.
                    if (forceUpdate)
                        config.saveIntPref(activity, "sygic_cfg", "forceUpdateFiles", 6);

                    // Each line names one zip archive under the Res asset folder.
                    List<String> resourcesList = new ArrayList<>(Arrays.asList(resTxt.split("\n")));
                    ActivityActionTask activityTargetRunnable = new ActivityActionTask(this, resourcesList, 12);

                    // The FutureTask carries a null result; get() blocks this background thread
                    // until the action has run on the main looper and rethrows its failure as
                    // ExecutionException.
                    FutureTask<Boolean> activityTarget = new FutureTask<>(activityTargetRunnable, null);
                    Handler activityHandler = new Handler(Looper.getMainLooper());
                    activityHandler.post(activityTarget);

                    try {
                        activityTarget.get();

                        File mapsLib = new File(extrStorageSygicDir, "Maps");
                        // Creates the Maps and Res directories when missing, so later writes have
                        // a target.
                        if (!mapsLib.isDirectory() || !mapsLib.exists())
                            fileUtils.createDirectory(mapsLib.toString());
                        File resLib = new File(extrStorageSygicDir, "Res");
                        if (!resLib.isDirectory() || !resLib.exists())
                            fileUtils.createDirectory(resLib.toString());

                        fnResources = "SygicLib" + AtraxKT.pathSeparator + "Android";
                        String targetDir = extrStorageSygicDir + AtraxKT.pathSeparator + "Android";
                        licenseReader.copyFolder(fnResources, targetDir);

                        String resDir = resLib.toString();
                        fnResources = "SygicLib" + AtraxKT.pathSeparator + "Res" + AtraxKT.pathSeparator;
                        DataCodec codec = new DataCodec(2);

                        activity = activityRef.get();
                        if (activity == null || activity.isFinishing())
                            return false;

                        // Assets are read through the activity fetched just above, which is again
                        // checked for being alive.
                        AssetManager manager = activity.getAssets();
                        try {
                            int progressIndex = 1;
                            // Progress counts finished archives from 1; three archives publish 1,
                            // 2 and 3.
                            for (String resource : resourcesList) {
                                try (InputStream inputStream = manager.open(fnResources + resource)) {
                                    try (ZipInputStream decompressedFile = new ZipInputStream(inputStream)) {
                                        codec.extractZip(new File(resDir), decompressedFile);
                                    }
                                }
                                publishProgress(progressIndex++);
                            }
                            // Written only after every archive was extracted, so a partial copy
                            // leaves no marker.
                            fileUtils.saveFile_String(fnRdyTxt, "20.3.0");

                            return true;
                        } catch (IOException x) {
                            // Any open or extraction failure stops the loop, leaves the marker
                            // unwritten and falls through to the final false.
                            LogFiles.logMessage("(copySygicMapFiles:unzipFromFile) ", x);
                        }

                    } catch (InterruptedException | ExecutionException x) {
                        LogFiles.logMessage("(copySygicMapFiles:task.get()) ", x);
                    }
                }
            }

            return false;
        }

        @Override
        public final void onPreExecute() {
            // The dialog is shown only when the older folder exists, as that is when the task has
            // files to move.
            if (sygicDir.exists()) {
                Activity activity = activityRef.get();
                if (activity == null)
                    return;
                progressDialog = new ProgressDialog(activityRef.get());
                progressDialog.setCancelable(false);
                progressDialog.setMessage(activityRef.get().getString(R.string.mapFilesRebuildDotDotDot));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Indeterminate with max 0 and null number and percent formats, so no counts or
                // percentages are displayed.
                progressDialog.setIndeterminate(true);
                progressDialog.setProgress(0);
                progressDialog.setMax(0);
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        public final void onProgressUpdate(Integer... value) {
            Activity activity = activityRef.get();
            // Progress is applied only while the activity is alive and the dialog exists.
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null)
                    progressDialog.setProgress(value[0]);
            }
        }

        @Override
        public final void onPostExecute(Boolean result) {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
            // The callback runs whether the copy succeeded or not, and even after the activity has
            // gone.
            if (callback != null)
                callback.onConnectionReady();
        }

    }

}
