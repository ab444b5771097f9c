/*
 * Deletes a navigation library's data folder from two places, the shared external storage root and
 * the app's own external files directory. The mode picks between a partial cleanup of a few marker
 * files and resources, and removal of the whole folder. The holder supplies the Context, and every
 * deletion goes through the ConfigStore singleton.
 */
package app.ui;

import android.os.Environment;

import java.io.File;
import java.util.Objects;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class StorageInitTask implements Runnable {
    public final int mode;
    public final ConfigHandler holder;

    @Override
    public final void run() {
        // Mode 0 runs the partial cleanup, and any other value, such as 1 or -1, gets the full
        // removal; arrow cases never fall through.
        switch (this.mode) {
            case 0 -> {
                // Removes the version marker, map content info and resources of SygicLib
                ConfigHandler holder = this.holder;
                // A null holder throws here, before any file is touched.
                Objects.requireNonNull(holder);
                ConfigStore fileUtils = ConfigStore.InstanceHolder.INSTANCE;
                String path = Environment.getExternalStorageDirectory().getPath();
                String apiClient = AtraxKT.pathSeparator;
                // The trailing separator lets the concat calls below build child paths directly,
                // such as the folder path plus "filesVersion".
                String dir = path + apiClient + "SygicLib" + apiClient;
                fileUtils._deleteFile(dir.concat("filesVersion"));
                fileUtils._deleteFile(dir + "Maps" + apiClient + "content.info");
                fileUtils.deleteRecursively(dir.concat("Res"));
                File externalFilesDir = holder.context.getExternalFilesDir(null);
                // getExternalFilesDir returns null when shared storage is unavailable, and then
                // only the shared-root copy is cleaned.
                if (externalFilesDir != null) {
                    String filesDirPath = new File(externalFilesDir.getAbsolutePath(), "SygicLib").toString() + apiClient;
                    fileUtils._deleteFile(filesDirPath.concat("filesVersion"));
                    fileUtils._deleteFile(filesDirPath + "Maps" + apiClient + "content.info");
                    fileUtils.deleteRecursively(filesDirPath.concat("Res"));
                }
            }
            default -> {
                // Removes the whole SygicLib directory
                ConfigHandler holder = this.holder;
                Objects.requireNonNull(holder);
                ConfigStore fileUtils = ConfigStore.InstanceHolder.INSTANCE;
                String path = Environment.getExternalStorageDirectory().getPath();
                String apiClient = AtraxKT.pathSeparator;
                fileUtils.deleteRecursively(path + apiClient + "SygicLib");
                File externalFilesDir = holder.context.getExternalFilesDir(null);
                if (externalFilesDir != null) {
                    // Unlike the shared-root path, this path keeps a trailing separator.
                    fileUtils.deleteRecursively(new File(externalFilesDir.getAbsolutePath(), "SygicLib").toString() + apiClient);
                }
            }
        }
    }

    public StorageInitTask(ConfigHandler holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }
}
