/*
 * Launches the system camera app to save a photo into an album folder, opens the in-app gallery,
 * and keeps the MediaStore index in step with files on disk. showCaptureChoice first asks
 * resolveCameraTarget for a host activity and a camera activity, then either shows a two-item list
 * whose PopupItemClickListener receives everything needed for the capture, or calls
 * startCameraCapture directly with mode 0. startCameraCapture leaves the capture mode and the
 * target file path in static fields of AtraxKT, so the code handling the camera result can find
 * the photo later. Camera launches use request code 1 and the gallery uses request code 2.
 */
package app.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Gallery_Activity;

public final class CameraHelper {

    public final Context context;

    public CameraHelper(Context context) {
        this.context = context;
    }

    /**
     * Deletes only when exactly one MediaStore row matches the path and reports true only if
     * exactly one row was removed; a null cursor, no match or several matches leave the index
     * untouched and return false.
     */
    public static boolean deleteImageFromGallery(Context context, File file) {
        if (context == null) return false;

        String path;
        try {
            // The canonical path is used because the DATA column is matched by exact string
            // equality, so a relative or symlinked path would find no row.
            path = file.getCanonicalPath();
        } catch (IOException | SecurityException e) {
            LogFiles.logMessage("(deleteImageFromGallery)", e);
            return false;
        }

        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.DATA + "=?",
                new String[]{path},
                null)) {
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                int rowsDeleted = context.getContentResolver().delete(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.DATA + "=?",
                        new String[]{path});
                return rowsDeleted == 1;
            }
            return false;
        }
    }

    public static void scanMediaFile(Context context, String path) {
        // A null context or a null or empty path returns without broadcasting anything.
        if (context == null || path == null || path.isEmpty()) return;

        // The broadcast asks the media scanner to index the file so it shows up in MediaStore
        // queries such as the one in deleteImageFromGallery.
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        scanIntent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(scanIntent);
    }

    public final void openGallery(String calledID, Activity activity, boolean allowMultipleSelection, boolean previewMode) {
        // A null activity makes this a silent no-op; request code 2 keeps the gallery result apart
        // from camera results, which use code 1.
        if (activity != null) {
            Intent intent = new Intent(activity, Gallery_Activity.class);
            intent.putExtra("me_allowMultipleSelection", allowMultipleSelection);
            // -1: no limit on the number of selected images
            intent.putExtra("me_selectionsLimit", -1);
            intent.putExtra("me_previewMode", previewMode);
            intent.putExtra("me_calledID", calledID);
            Objects.requireNonNull(activity);
            activity.startActivityForResult(intent, 2);
        }
    }

    public final void showCaptureChoice(String calledID, Activity activity, Fragment fragment, File album) {
        CameraTarget target = resolveCameraTarget(activity, fragment, album);
        // resolveCameraTarget has already shown the user a dialog when it returns null, so this
        // only stops.
        if (target == null) return;

        Activity requestActivity = target.activity;
        ResolveInfo camera = target.resolveInfo;
        ArrayList<ItemListAdapter.ListItem> items = new ArrayList<>();

        // From API 21 the user picks between the two items, keyed "0" and "1"; on older versions
        // the capture starts at once in mode 0.
        if (Build.VERSION.SDK_INT >= 21) {
            items.add(new ItemListAdapter.ListItem("0", 0, 0, "", requestActivity.getString(R.string.takePicture)));
            items.add(new ItemListAdapter.ListItem("1", 0, 0, "", requestActivity.getString(R.string.takeDocumentPicture)));
            
            DialogHelper dialog = new DialogHelper();
            dialog.fullWidth = false;
            dialog.showActivityListDialog(requestActivity, R.layout.alertdialog_customlist, 
                new ItemListAdapter(requestActivity, 2, items, null), true, 
                context.getString(R.string.btnCLOSE_upperCase), 
                new PopupItemClickListener(this, dialog, requestActivity, calledID, fragment, album, camera));
        } else {
            startCameraCapture(requestActivity, calledID, fragment, album, camera, 0);
        }
    }

    public final void startCameraCapture(Activity activity, String calledID, Fragment fragment, File album, ResolveInfo camera, int cameraMode) {
        // The mode is kept in a static field before launch because the camera returns control
        // through onActivityResult, not through this call.
        AtraxKT.captureRequestCode = cameraMode;
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Pinning the component to the camera resolved earlier sends the intent to that app
        // without a chooser.
        intent.setComponent(new ComponentName(camera.activityInfo.packageName, camera.activityInfo.name));

        File file = null;
        // Without an album no file is chosen, and the check below then skips launching the camera
        // at all.
        if (album != null) {
            long baseTs = System.currentTimeMillis();
            // Use the corrected clock when the device clock is off by more than five minutes
            if (AtraxKT.serverTimeMillis != 0L) {
                // Server time is advanced by the uptime since it was recorded: if it was stored
                // 60000 ms of uptime ago, srvTs is the stored value plus 60000. A device clock 400
                // s off exceeds 300 and is replaced; a 200 s gap keeps the device time, and
                // integer division makes 300.9 s count as 300.
                long uptimeMs = SystemClock.elapsedRealtime() - AtraxKT.serverTimeElapsedRealtime;
                long srvTs = AtraxKT.serverTimeMillis + uptimeMs;
                if (Math.abs((baseTs - srvTs) / 1000L) > 300L) baseTs = srvTs;
            }
            String baseName = "IMG_".concat(DateFormat.format("yyyyMMdd_HHmmss", baseTs).toString());
            file = new File(album, StringUtils.concat(baseName, ".jpg"));
            // Name collisions add a counter: if IMG_x.jpg exists the next try is IMG_x(1).jpg,
            // then IMG_x(2).jpg, until a free name is found.
            int i = 1;
            while (file.exists()) {
                file = new File(album, StringUtils.newStringBuilder(baseName).append("(").append(Integer.toString(i)).append(")").append(".jpg").toString());
                i++;
            }
        }

        if (file != null) {
            String parentPath = file.getParent();
            // Missing parent folders are created so the camera app has somewhere to write the
            // file.
            if (parentPath != null && !parentPath.isEmpty()) {
                File dir = new File(parentPath);
                if (dir.exists()) dir.isDirectory(); else dir.mkdirs();
            }
            
            // The path is recorded before launch because the camera writes through the content URI
            // and returns no file path.
            AtraxKT.capturedPhotoPath = file.getAbsolutePath();
            // The authority is the package name plus ".provider", which has to match the
            // FileProvider declared in the manifest or getUriForFile throws.
            Uri outUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
            intent.putExtra("output", outUri);
            intent.putExtra("me_calledID", calledID);

            // On API 21 and later the flag on the intent grants write access to the launched app;
            // older versions get explicit read and write grants for every package that can handle
            // the intent.
            if (Build.VERSION.SDK_INT >= 21) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (int i = 0; i < resInfoList.size(); i++) {
                    String packageName = resInfoList.get(i).activityInfo.packageName;
                    activity.grantUriPermission(packageName, outUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.grantUriPermission(packageName, outUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }

            // Starting from the fragment sends the result to the fragment's onActivityResult
            // instead of the activity's.
            if (fragment != null) fragment.startActivityForResult(intent, 1);
            else activity.startActivityForResult(intent, 1);
        }
    }

    /**
     * Returns the host activity and the default camera handler, or null after telling the user
     * why. The host is the given activity, or else the fragment's activity; a missing host returns
     * null without a dialog.
     */
    public final CameraTarget resolveCameraTarget(Activity activity, Fragment fragment, File album) {
        Activity hostActivity = activity;
        if (hostActivity == null) {
            if (fragment == null) return null;
            hostActivity = fragment.getActivity();
        }
        if (hostActivity == null) return null;

        if (!hostActivity.getPackageManager().hasSystemFeature("android.hardware.camera.any")) {
            new DialogHelper().showActivityDialog(hostActivity, hostActivity.getString(R.string.camera_missing), 
                3, true, false, null, hostActivity.getString(R.string.btnCLOSE_upperCase), null, null, null);
            return null;
        }

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // resolveActivity picks the default handler for IMAGE_CAPTURE; a device can have camera
        // hardware yet no app that answers this intent.
        ResolveInfo camera = hostActivity.getPackageManager().resolveActivity(intent, 0);
        if (camera == null) {
            new DialogHelper().showActivityDialog(hostActivity, hostActivity.getString(R.string.systemCamera_missing), 
                3, true, false, null, hostActivity.getString(R.string.btnCLOSE_upperCase), null, null, null);
            return null;
        }
        return new CameraTarget(hostActivity, camera);
    }

    /**
     * Pairs the host activity with the resolved camera so callers need not resolve either of them
     * again.
     */
    public static final class CameraTarget {
        public final Activity activity;
        public final ResolveInfo resolveInfo;

        public CameraTarget(Activity activity, ResolveInfo resolveInfo) {
            this.activity = activity;
            this.resolveInfo = resolveInfo;
        }
    }
}
