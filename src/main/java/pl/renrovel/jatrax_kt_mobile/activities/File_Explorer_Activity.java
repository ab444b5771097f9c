/*
 * Shows a browsable list of storage locations and image files, from which the user can take a
 * picture, open the gallery, open or select images and delete them. `loadRootItems` builds the
 * root list from the camera and gallery entries, the Documents and Downloads folders and removable
 * volumes found in the output of `mount`. `navigateTo` lists one directory's subfolders and image
 * files. `pathInfo` holds the current path and a history stack: folder clicks push onto it,
 * `onBackPressed` pops it, and it is parcelled across recreation. Selection lives in the adapter's
 * items and drives the action button, while `DeleteFilesTask` removes selected files in the
 * background and results from launched activities are passed back to the caller tagged with
 * `calledId`.
 */
package pl.renrovel.jatrax_kt_mobile.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.FileExplorerClickListener;
import app.ui.FileSortComparator;
import app.ui.CameraHelper;
import app.ui.UiTask;
import app.ui.LogFiles;
import app.ui.ExplorerItemClickListener;
import app.ui.FileTypes;
import app.ui.DialogHelper;
import app.ui.ItemListAdapter;
import app.ui.JsonHelper;
import app.ui.SessionProvider;
import app.ui.OverlayWidget;
import app.ui.StringUtils;
import app.ui.ConfigStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.adapters.File_Explorer_adapter;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;
import androidx.core.content.ContextCompat;
import org.parceler.Parcels;

public class File_Explorer_Activity extends BaseClass {

    public ListView fileListView;
    public File_Explorer_adapter adapter;
    public Toolbar toolbar;
    public FloatingActionButton fab;
    public boolean reduceImageSize;
    /**
     * Read from the intent with a default of true; when set, the action button stays hidden, no
     * click listener is attached to it, and the gallery is opened with the opposite pair of flags.
     */
    public boolean previewMode;
    /**
     * `actualPath` holds "root" for the root list or a directory path; `listHistory` is the stack
     * of earlier paths that back navigation pops.
     */
    public Media_helper.PathInfo pathInfo;
    /**
     * Integer codes from the intent; only code 0 is checked, and it hides the take-picture entry.
     * `contains(0)` autoboxes to Integer, so it matches the Integer elements of the extra.
     */
    public ArrayList hideItems;
    /**
     * Echoed back in every forwarded result and passed to the camera helper, so the caller can
     * tell which request the result answers.
     */
    public String calledId;
    public JsonHelper appHelper;
    /**
     * Set only after the media receiver is registered, so `onDestroy` never unregisters a receiver
     * that was never registered.
     */
    public boolean started;

    public final ConfigStore fileUtils = ConfigStore.InstanceHolder.INSTANCE;

    public static final int wakeUpFlagKey = 0;

    /**
     * Rebuilds the root list. The primary storage is always present; each removable volume is
     * listed only if some candidate path for it is readable and `StatFs` accepts it.
     */
    public final void loadRootItems() {
        if (pathInfo == null) {
            pathInfo = new Media_helper.PathInfo();
        }

        // The "root" sentinel is what `onBackPressed` and the restore path in `onCreate` test to
        // decide between `loadRootItems` and `navigateTo`. The root list has no selectable files,
        // so the button is hidden.
        pathInfo.actualPath = "root";
        fab.hide();

        // Keyed by role: "sdCard" is primary storage, and extra mounts are added as
        // "externalSdCard", "externalSdCard_1", "externalSdCard_2" and so on.
        HashMap<String, File> mountedRemovableDevices = new HashMap<>();
        mountedRemovableDevices.put("sdCard", Environment.getExternalStorageDirectory());
        StringBuilder mountOutput = new StringBuilder();
        boolean mountRead = true;

        // Collect removable storage mount points from the output of "mount"
        try {
            // stderr is merged into stdout, and the process is awaited before its output is read.
            // If either step throws, `mountRead` is cleared and only primary storage is
            // considered.
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            process.waitFor();

            try (InputStream inputStream = process.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;

                while ((read = inputStream.read(buffer)) != -1) {
                    mountOutput.append(new String(buffer, 0, read));
                }
            }
        } catch (IOException | InterruptedException ex) {
            LogFiles.logMessage("(getExternalPaths) ", ex);
            mountRead = false;
        }

        if (mountRead) {
            String[] lines = mountOutput.toString().split("\n");
            HashSet<String> mountPoints = new HashSet<>();

            for (String line : lines) {
                // Keeps read-write vold mounts of common filesystems and skips asec lines, then
                // takes every space-separated token that starts with the path separator and does
                // not contain "vold".
                if (!line.toLowerCase(Locale.US).contains("asec")
                        && line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    for (String part : line.split(" ")) {
                        if (part.startsWith(AtraxKT.pathSeparator) && !part.toLowerCase(Locale.US).contains("vold")) {
                            // For a token such as /mnt/media_rw/XYZ, the two replacements yield
                            // //XYZ. The HashSet drops mount points reported on more than one
                            // line.
                            mountPoints.add(part.replace("/media_rw", "").replace("mnt", ""));
                        }
                    }
                }
            }

            // Drops the primary storage path so it is not listed a second time as a memory card.
            mountPoints.remove(Environment.getExternalStorageDirectory().getPath());
            int index = 0;

            for (String mountPoint : mountPoints) {
                // The first mount point gets no suffix and later ones get _1, _2 and so on.
                // Because a HashSet is iterated, which mount receives which name is not fixed.
                mountedRemovableDevices.put(StringUtils.newStringBuilder("externalSdCard")
                        .append(String.format(index == 0 ? "" : "_%d", Integer.valueOf(index))).toString(), new File(mountPoint));
                index++;
            }
        }

        File homeDir = mountedRemovableDevices.get("sdCard");

        ArrayList<File_Explorer_adapter.FileItem> items = new ArrayList<>();
        HashMap<String, String> sdCard = new HashMap<>();

        if (!hideItems.contains(0)) {
            items.add(new File_Explorer_adapter.FileItem(File_Explorer_adapter.fileType.tCameraApp, R.drawable.camera, getString(R.string.takePicture), ""));
        }

        items.add(new File_Explorer_adapter.FileItem(File_Explorer_adapter.fileType.tGallery, R.drawable.gallery, getString(R.string.pictures), ""));
        String folderName = Environment.DIRECTORY_DOCUMENTS;
        File folder = new File(homeDir, folderName);
        String path = folder.toString();
        // The directory is created first, so the Documents entry appears whenever creation
        // succeeds or the folder already exists.
        fileUtils.createDirectory(path);

        if (folder.exists() && folder.isDirectory()) {
            File_Explorer_adapter.FileItem dirItem = new File_Explorer_adapter.FileItem(File_Explorer_adapter.fileType.tDrive, R.drawable.docs, getString(R.string.documents), path);
            items.add(dirItem);

            FolderInfo folderInfo = getFolderInfo(path);

            if (folderInfo != null) {
                // Details count only image files directly inside the folder, for example "3 " plus
                // the files2 string, then " | " and the formatted total size.
                dirItem.details = buildFileCountText(folderInfo.count) + " | " + appHelper.formatBytes(folderInfo.size, this);
            }
        }

        folderName = Environment.DIRECTORY_DOWNLOADS;
        folder = new File(homeDir, folderName);
        path = folder.toString();
        fileUtils.createDirectory(path);

        if (folder.exists() && folder.isDirectory()) {
            File_Explorer_adapter.FileItem dirItem = new File_Explorer_adapter.FileItem(File_Explorer_adapter.fileType.tDrive, R.drawable.download, getString(R.string.downloads), path);
            items.add(dirItem);

            FolderInfo folderInfo = getFolderInfo(path);

            if (folderInfo != null) {
                dirItem.details = buildFileCountText(folderInfo.count) + " | " + appHelper.formatBytes(folderInfo.size, this);
            }
        }

        // The primary storage entry is skipped here. An entry whose name contains "usb" gets the
        // USB icon.
        for (Map.Entry<String, File> fileEntry : mountedRemovableDevices.entrySet()) {
            if (!fileEntry.getKey().equals("sdCard")) {
                File tmp = new File(fileEntry.getValue().getAbsolutePath());
                String deviceName = tmp.getName();
                int icon = R.drawable.ic_sdcard;

                if (deviceName.toLowerCase().contains("usb")) {
                    icon = R.drawable.ic_sdcard_usb;
                }

                // First tries the mount point under a relative "storage" directory, then under
                // /mnt/media_rw; the entry is shown only if one of these is readable.
                tmp = new File("storage", fileEntry.getValue().toString());
                if (!tmp.canRead()) {
                    tmp = new File(AtraxKT.pathSeparator + "mnt" + AtraxKT.pathSeparator + "media_rw", fileEntry.getValue().toString());
                }

                if (tmp.canRead()) {
                    StatFs stat;

                    try {
                        // `StatFs` throws IllegalArgumentException for a path it cannot stat, and
                        // such a volume is left out.
                        stat = new StatFs(tmp.getAbsolutePath());
                    } catch (IllegalArgumentException ex) {
                        continue;
                    }

                    String s = getString(R.string.memory_card) + " (" + deviceName + ")";
                    File_Explorer_adapter.FileItem dirItem = new File_Explorer_adapter.FileItem(File_Explorer_adapter.fileType.tDrive, icon, s, fileEntry.getValue().getAbsolutePath());
                    items.add(dirItem);
                    // Records the label so the usbotg check below does not add a second entry with
                    // the same label.
                    sdCard.put(s, s);
                    // The details show free space, not capacity: for example 1000 available blocks
                    // of 4096 bytes give 4,096,000 bytes.
                    long totalm = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                    dirItem.details = appHelper.formatBytes(totalm, this);
                }
            }
        }

        // Fixed USB location under primary storage; its label carries no device name.
        File usbStorage = new File(Environment.getExternalStorageDirectory().getPath() + AtraxKT.pathSeparator + "usbStorage" + AtraxKT.pathSeparator + "sda1");

        if (usbStorage.canRead()) {
            StatFs stat = null;

            try {
                stat = new StatFs(usbStorage.getAbsolutePath());
            } catch (IllegalArgumentException ignored) {
            }

            if (stat != null) {
                String s = getString(R.string.memory_card);
                File_Explorer_adapter.FileItem dirItem = new File_Explorer_adapter.FileItem(File_Explorer_adapter.fileType.tDrive, R.drawable.ic_sdcard_usb, s, usbStorage.toString());
                items.add(dirItem);
                long totalm = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                dirItem.details = appHelper.formatBytes(totalm, this);
            }
        }

        // The usbotg entry is offered only if the directory contains at least one readable
        // subdirectory.
        usbStorage = new File("storage", "usbotg");
        boolean usbOtg = false;

        File[] list = usbStorage.listFiles();

        if (list != null) {
            for (File item : list) {
                if (item.isDirectory() && item.canRead()) {
                    usbOtg = true;
                    break;
                }
            }
        }

        if (usbOtg) {
            StatFs stat = null;

            try {
                stat = new StatFs(usbStorage.getAbsolutePath());
            } catch (IllegalArgumentException ignored) {
            }

            if (stat != null) {
                String s = getString(R.string.memory_card) + " (usbotg)";
                File_Explorer_adapter.FileItem dirItem = new File_Explorer_adapter.FileItem(File_Explorer_adapter.fileType.tDrive, R.drawable.ic_sdcard_usb, s, usbStorage.toString());
                // Skipped when the mount loop already produced an entry labelled "(usbotg)".
                if (sdCard.get(s) == null) {
                    items.add(dirItem);
                }

                long totalm = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                dirItem.details = appHelper.formatBytes(totalm, this);
            }
        }

        // The adapter gets a fresh list and is reattached, so no selection from a previous listing
        // carries over.
        adapter.items = items;
        fileListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called after every selection change and after deletions. The button is visible only outside
     * preview mode and while at least one item is selected; an adapter with a null list counts as
     * zero selected.
     */
    public final void updateFabVisibility() {
        if (previewMode) {
            fab.hide();
            return;
        }

        int selectedItems = 0;
        List<File_Explorer_adapter.FileItem> actualList = adapter.items;

        if (actualList != null) {
            for (File_Explorer_adapter.FileItem item : actualList) {
                if (item.selected) {
                    selectedItems++;
                }
            }
        }

        if (selectedItems > 0) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    /**
     * Reacts only while the root list is shown, meaning the history is empty. A mount reloads at
     * once; an unmount posts a UiTask with code 0 after 2000 ms. The other registered media
     * actions are ignored.
     */
    public BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                if (pathInfo == null || pathInfo.listHistory.isEmpty()) {
                    loadRootItems();
                }
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                if (pathInfo == null || pathInfo.listHistory.isEmpty()) {
                    new Handler().postDelayed(new UiTask(File_Explorer_Activity.this, 0), 2000L);
                }
            }
        }
    };

    /**
     * Returns null for a null or empty path or a folder that cannot be listed; an empty folder
     * gives count 0 and size 0. The scan is not recursive and counts only files whose lowercased
     * extension is in `FileTypes.imageExtensions`.
     */
    public final FolderInfo getFolderInfo(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }

        File folder = new File(path);
        File[] list = folder.listFiles();
        FolderInfo folderInfo = null;

        if (list == null) {
            return null;
        }

        folderInfo = new FolderInfo();
        String extension;

        for (File item : list) {
            extension = fileUtils.getFileExtension(item.getName().toLowerCase());

            if (!item.isDirectory() && !extension.isEmpty()) {
                if (Arrays.asList(FileTypes.imageExtensions).contains(extension)) {
                    folderInfo.count++;
                    long itemSize = item.length();
                    folderInfo.size += itemSize;
                }
            }
        }

        return folderInfo;
    }

    /**
     * Chooses a plural form: exactly 1 uses file, 2 to 4 use files2, and all other counts use
     * files, so 22 gives "22 " plus the files string. `buildFileCountText` applies the same rule
     * using the activity's resources.
     */
    public static String formatFileCount(Context context, int count) {
        int resId;

        switch (count) {
            case 1:
                resId = R.string.file;
                break;
            case 2:
            case 3:
            case 4:
                resId = R.string.files2;
                break;
            default:
                resId = R.string.files;
                break;
        }

        return String.valueOf(count).concat(" ").concat(context.getString(resId));
    }

    public final String buildFileCountText(int fileCount) {
        return (fileCount == 1 ? (Integer.toString(fileCount) + " " + getString(R.string.file)) : ((fileCount == 2 || fileCount == 3 || fileCount == 4) ? (Integer.toString(fileCount) + " " + getString(R.string.files2)) : (Integer.toString(fileCount) + " " + getString(R.string.files))));
    }

    /**
     * Does not update `pathInfo`; callers set `actualPath` first. If the path cannot be listed it
     * is retried with "/storage" prefixed, so "/XYZ" becomes "/storage/XYZ".
     */
    public final void navigateTo(String path) {
        if (path == null || path.isEmpty())
            return;

        fab.hide();

        File directory = new File(path);
        File[] list = directory.listFiles();
        ArrayList<File_Explorer_adapter.FileItem> items = new ArrayList<>();

        if (list == null) {
            directory = new File("/storage".concat(path));
            list = directory.listFiles();
        }

        // The up entry is added even when neither path can be listed, so the user can always go
        // back.
        items.add(new File_Explorer_adapter.FileItem(File_Explorer_adapter.fileType.tBack, R.drawable.folder_up, getString(R.string.up), "back"));

        if (list != null) {

            String details;
            int iconId;
            File_Explorer_adapter.fileType type;
            String extension;

            for (File item : list) {
                details = "";

                if (item.isDirectory()) {
                    iconId = R.drawable.folder;
                    type = File_Explorer_adapter.fileType.tDir;
                } else {
                    extension = fileUtils.getFileExtension(item.getName().toLowerCase());

                    // Every subdirectory is shown, but a file is shown only if it has an image
                    // extension.
                    if (extension.isEmpty() || !Arrays.asList(FileTypes.imageExtensions).contains(extension))
                        continue;

                    iconId = R.drawable.ic_image;
                    type = File_Explorer_adapter.fileType.tFile;
                    // Details combine the modification time, with a non-breaking space between
                    // date and time, and the formatted size.
                    details = DateFormat.format("yyyy.MM.dd\u00a0HH:mm", item.lastModified()) + " | " + appHelper.formatBytes(item.length(), this);
                }

                File_Explorer_adapter.FileItem fileItem = new File_Explorer_adapter.FileItem(type, iconId, item.getName(), item.getAbsolutePath());
                items.add(fileItem);
                fileItem.details = details;
            }

            Collections.sort(items, FileSortComparator.NAME_ORDER);
        }

        adapter.items = items;
        fileListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Dispatches on the clicked item's type. Folders and drives push the current path onto the
     * history before navigating, and the up entry goes through `onBackPressed` so both routes pop
     * the history in the same way.
     */
    public final class ItemClickListener implements AdapterView.OnItemClickListener {
        @SuppressWarnings("ConstantConditions")
        public final void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            File_Explorer_adapter adapter = (File_Explorer_adapter) av.getAdapter();
            File_Explorer_adapter.FileItem item = adapter.items.get(arg2);

            if (item.type == File_Explorer_adapter.fileType.tFile) {
                File_Explorer_adapter.ViewHolder holder = (File_Explorer_adapter.ViewHolder) v.getTag();

                // The selection flag is stored on the item, and the row's checkbox and background
                // are updated directly rather than redrawing the whole list.
                item.selected = !item.selected;
                holder.checkBox.setChecked(item.selected);
                holder.rootView.setBackgroundColor(item.selected ? ContextCompat.getColor(File_Explorer_Activity.this, R.color.listViewSelection) : 0);
                updateFabVisibility();
            } else if (item.type == File_Explorer_adapter.fileType.tDrive || item.type == File_Explorer_adapter.fileType.tDir) {
                if (pathInfo == null) {
                    pathInfo = new Media_helper.PathInfo();
                }

                // The current path is pushed before it is replaced, so back returns here; from the
                // root, the pushed value is "root".
                pathInfo.listHistory.add(pathInfo.actualPath);
                pathInfo.actualPath = item.path;
                navigateTo(pathInfo.actualPath);
            } else if (item.type == File_Explorer_adapter.fileType.tCameraApp) {
                CameraHelper cameraHelper = new CameraHelper(File_Explorer_Activity.this);
                cameraHelper.showCaptureChoice(calledId, File_Explorer_Activity.this, null, Media_helper.getCameraDirectory());
            } else if (item.type == File_Explorer_adapter.fileType.tGallery) {
                CameraHelper cameraHelper = new CameraHelper(File_Explorer_Activity.this);

                if (previewMode) {
                    // The gallery flags depend on preview mode: (false, true) in preview and
                    // (true, false) otherwise.
                    cameraHelper.openGallery(calledId, File_Explorer_Activity.this, false, true);
                } else {
                    cameraHelper.openGallery(calledId, File_Explorer_Activity.this, true, false);
                }
            } else if (item.type == File_Explorer_adapter.fileType.tBack) {
                onBackPressed();
            }
        }
    }

    /**
     * Finds the row from the clicked view's parent and opens the file only if it is readable.
     */
    public final class FileOpenClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            int index = fileListView.getPositionForView((View) v.getParent());
            File_Explorer_adapter.FileItem item = adapter.items.get(index);
            File file = new File(item.path);

            if (file.canRead()) {
                appHelper.openFile(File_Explorer_Activity.this, file, null);
            }
        }
    }

    /**
     * Keeps the item's selection flag in step with its checkbox when the user taps the box itself.
     */
    public final class SelectionCheckListener implements CompoundButton.OnCheckedChangeListener {

        public final void onCheckedChanged(CompoundButton cb, boolean isChecked) {
            // Changes made from code, such as `setChecked` in the item click listener or during
            // row binding, are ignored because the box is not pressed; otherwise the selection
            // would be toggled twice.
            if (!cb.isPressed()) {
                return;
            }

            // The adapter must store the row position as an Integer tag on the checkbox, and the
            // ViewHolder tag sits two parents up.
            int position = (int) cb.getTag();
            File_Explorer_adapter.FileItem item = adapter.items.get(position);
            item.selected = isChecked;

            Object tag = ((View)cb.getParent().getParent()).getTag();

            if (tag != null) {
                File_Explorer_adapter.ViewHolder holder = (File_Explorer_adapter.ViewHolder) tag;
                holder.rootView.setBackgroundColor(item.selected ? ContextCompat.getColor(File_Explorer_Activity.this, R.color.listViewSelection) : 0);
            }

            updateFabVisibility();
        }
    }

    /**
     * Handles long presses only on image files; returning true consumes the press, so no click
     * follows. It offers a one-action delete dialog whose choice is handled by
     * `ExplorerItemClickListener` with this item.
     */
    public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        public final File_Explorer_Activity owner = File_Explorer_Activity.this;

        @Override
        public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            File_Explorer_adapter.FileItem item = (File_Explorer_adapter.FileItem) parent.getAdapter().getItem(position);

            if (item.type != File_Explorer_adapter.fileType.tFile)
                return false;

            ArrayList<ItemListAdapter.ListItem> listItems = new ArrayList<>();
            listItems.add(new ItemListAdapter.ListItem("delete", R.drawable.trash, ContextCompat.getColor(File_Explorer_Activity.this, R.color.color3), "", getString(R.string.delete)));
            DialogHelper dialogHelper = new DialogHelper();
            ItemListAdapter itemListAdapter = new ItemListAdapter(File_Explorer_Activity.this, listItems);
            dialogHelper.showActivityListDialog(File_Explorer_Activity.this, R.layout.alertdialog_customlist, itemListAdapter, true, getString(R.string.btnCLOSE_upperCase), new ExplorerItemClickListener(this, item, dialogHelper, 0));

            return true;
        }
    }

    /**
     * The order matters: intent extras are read before the button is set up because `previewMode`
     * decides its listener, and the adapter exists before either list loader assigns its items.
     * `previewMode` defaults to true when the extra is absent.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);
        toolbar = (Toolbar) findViewById(R.id.toolbar_file_explorer);
        appHelper.applySavedBrightness(this);
        setupToolbar(toolbar);
        Intent intent = getIntent();

        if (intent != null) {
            reduceImageSize = intent.getBooleanExtra("me_reduceImageSize", true);
            previewMode = intent.getBooleanExtra("me_previewMode", true);
            hideItems = intent.getIntegerArrayListExtra("me_hideItems");
            calledId = intent.getStringExtra("me_calledID");

            if (hideItems == null) {
                hideItems = new ArrayList<>();
            }
        }

        fab = (FloatingActionButton) findViewById(R.id.fileExplorer_fab);
        if (previewMode) {
            fab.hide();
        } else {
            fab.setOnClickListener(new FileExplorerClickListener(this, 0));
        }

        pathInfo = new Media_helper.PathInfo();
        adapter = new File_Explorer_adapter(this, previewMode, new SelectionCheckListener(), new FileOpenClickListener());
        fileListView = (ListView) findViewById(R.id.fileList);
        fileListView.setTextFilterEnabled(false);
        fileListView.setOnItemClickListener(new ItemClickListener());
        fileListView.setOnItemLongClickListener(new ItemLongClickListener());
        AppCompatImageView image = toolbar.findViewById(R.id.menu_button);
        image.setImageResource(R.drawable.ic_arrow_back);
        image.setTag(R.drawable.ic_arrow_back);
        image.setOnClickListener(new FileExplorerClickListener(this, 1));

        if (savedInstanceState != null) {
            // Restores the path state saved under the same key in `onSaveInstanceState`. "root" or
            // an empty path rebuilds the root list; any other path is listed directly, and the
            // history comes back with it.
            pathInfo = (Media_helper.PathInfo) Parcels.unwrap(savedInstanceState.getParcelable("listview.pathInfo"));

            if (pathInfo != null) {
                if (pathInfo.actualPath.equals("root") || pathInfo.actualPath.isEmpty()) {
                    loadRootItems();
                } else {
                    navigateTo(pathInfo.actualPath);
                }
            }
        } else {
            loadRootItems();
        }

        updateFabVisibility();
        IntentFilter filter_sdcard = new IntentFilter();
        filter_sdcard.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter_sdcard.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter_sdcard.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter_sdcard.addAction(Intent.ACTION_MEDIA_EJECT);
        filter_sdcard.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry file: URIs, and a filter without this data scheme would not match
        // them.
        filter_sdcard.addDataScheme("file");
        registerReceiver(mediaReceiver, new IntentFilter(filter_sdcard));
        started = true;
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // Assigned here because `attachBaseContext` runs before `onCreate`, which already calls
        // `appHelper`. The base context is wrapped with the standby driver's language.
        appHelper = JsonHelper.InstanceHolder.instance;
        super.attachBaseContext(SessionProvider.wrapContext(newBase, AtraxKT.serverConfig.getStandbyDriver().language));
    }

    /**
     * Passes launched-activity results back to this activity's caller. Each is tagged with its
     * request code and `calledId`, reusing the returned intent or a new one.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent;

        switch (requestCode) {
            case 1:
                // For code 1, a successful capture with `AtraxKT.captureRequestCode` 0 is first
                // handed to the media scanner, then the result is forwarded and the explorer
                // closes.
                if (resultCode == RESULT_OK && AtraxKT.captureRequestCode == 0) {
                    CameraHelper.scanMediaFile(this, AtraxKT.capturedPhotoPath);
                }

                intent = (data == null) ? (new Intent()) : data;
                intent.putExtra("myRequestCode", 1);
                intent.putExtra("me_calledID", calledId);
                setResult(resultCode, intent);
                finish();
                break;
            case 2:
                intent = (data == null) ? (new Intent()) : data;
                intent.putExtra("myRequestCode", 2);
                intent.putExtra("me_calledID", calledId);
                setResult(resultCode, intent);

                // For code 2, the result is set, but a cancelled result (0) keeps the explorer
                // open for another choice.
                if (resultCode == 0) {
                    return;
                }

                finish();
                break;
            case 3:
                intent = (data == null) ? (new Intent()) : data;
                intent.putExtra("myRequestCode", 3);
                intent.putExtra("me_calledID", calledId);
                break;
        }
    }

    /**
     * With an empty history, the activity closes. Otherwise the last pushed path is popped and
     * shown; for example, with history [root, /A] at /A/B, back shows /A and leaves [root].
     */
    @Override
    public final void onBackPressed() {
        if (pathInfo == null || pathInfo.listHistory.isEmpty()) {
            finish();
        } else {
            String s = pathInfo.listHistory.get(pathInfo.listHistory.size() - 1);
            pathInfo.listHistory.remove(s);
            pathInfo.actualPath = s;

            if (s.equals("root")) {
                loadRootItems();
            } else {
                navigateTo(s);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Unregisters only when `onCreate` got as far as registering.
        if (mediaReceiver != null && started) {
            unregisterReceiver(mediaReceiver);
        }

        super.onDestroy();
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        OverlayWidget.hideWidget(this);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Parceler wraps `pathInfo`, so both the current path and the history survive recreation.
        outState.putParcelable("listview.pathInfo", Parcels.wrap(pathInfo));
    }

    /**
     * Image count and total byte size for one folder, filled by `getFolderInfo`.
     */
    public static final class FolderInfo {
        public long size;
        public int count;
    }

    /**
     * Deletes the selected files off the main thread. `items` is the adapter's list, and
     * successful deletions are removed from it so the list shrinks once it is notified.
     * `filesToDelete` holds the selected entries.
     */
    public final class DeleteFilesTask extends AsyncTask<Void, Integer, Boolean> {

        public ProgressDialog progressDialog;
        public List<File_Explorer_adapter.FileItem> items;
        public List<File_Explorer_adapter.FileItem> filesToDelete;
        public int deletedCount = 0;
        public int failedCount = 0;

        public DeleteFilesTask(List<File_Explorer_adapter.FileItem> items, List<File_Explorer_adapter.FileItem> filesToDelete) {
            this.items = items;
            this.filesToDelete = filesToDelete;
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(File_Explorer_Activity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.deletingFiles));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);

            // The dialog is shown only when there is something to delete; its maximum equals the
            // number of files.
            if (filesToDelete != null && !filesToDelete.isEmpty()) {
                progressDialog.setMax(filesToDelete.size());
                progressDialog.show();
            }
        }

        @Override
        public final Boolean doInBackground(Void... params) {
            for (int i = 0; i < filesToDelete.size(); i++) {
                // Progress is 1-based, so three files report 1, 2 and 3, ending at the dialog's
                // maximum.
                publishProgress(i + 1);
                File_Explorer_adapter.FileItem item = filesToDelete.get(i);
                if (fileUtils._deleteFile(item.path)) {
                    deletedCount++;
                    // The list is changed here on the worker thread, but the adapter is notified
                    // only in `onPostExecute`.
                    items.remove(item);
                    // The MIME type is guessed from the file name, for example image/jpeg for
                    // .jpg, and only images are also removed from the gallery.
                    String mimeType = URLConnection.guessContentTypeFromName(item.path);
                    if (mimeType != null && mimeType.startsWith("image")) {
                        CameraHelper.deleteImageFromGallery(File_Explorer_Activity.this, new File(item.path));
                    }
                } else {
                    failedCount++;
                }
            }

            // `onPostExecute` relies on the two counters, not on this return value.
            return null;
        }

        @Override
        public final void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        public final void onPostExecute(Boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The list is refreshed only if something was deleted; the button is re-evaluated
            // because deleted items no longer count as selected.
            if (deletedCount > 0) {
                adapter.notifyDataSetChanged();
                updateFabVisibility();
            }

            if (failedCount > 0) {
                DialogHelper dialogHelper = new DialogHelper();
                // Reports how many files could not be deleted, inserting the count into the
                // `cannotDeleteFiles` text.
                dialogHelper.showActivityDialog(File_Explorer_Activity.this, String.format(getString(R.string.cannotDeleteFiles), Integer.toString(failedCount)), 3, true, false, null, getString(R.string.btnCLOSE_upperCase), null, null, null);
            }
        }
    }
}
