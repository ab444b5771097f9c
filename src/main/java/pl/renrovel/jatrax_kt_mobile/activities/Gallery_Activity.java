/*
 * Shows the device's images from MediaStore in a grid and lets the user either preview them or
 * pick one or more, then converts the picked files and returns them to the caller. onCreate reads
 * the options from the launching intent, sizes the grid and starts loader 1. onCreateLoader builds
 * the image query, and onLoadFinished and onLoaderReset swap the cursor held by the adapter. The
 * adapter reports taps through onImageSelected, which opens a confirm dialog or the file itself
 * and refreshes the toolbar title and fab through updateSelectionTitle. convertSelectedFiles turns
 * the adapter's selected paths into a conversion task and finishes with RESULT_OK carrying the
 * converted parcel, the caller's id and any errors.
 */
package pl.renrovel.jatrax_kt_mobile.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.JsonHelper;
import app.ui.AsyncCursorLoader;
import app.ui.DialogHelper;
import app.ui.DriverCardLoader;
import app.ui.GalleryAdapter;
import app.ui.GalleryClickListener;
import app.ui.OverlayWidget;
import app.ui.PreviewClickListener;
import app.ui.SessionProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;
import org.parceler.Parcels;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public class Gallery_Activity extends BaseClass implements LoaderManager.LoaderCallbacks<Cursor>, GalleryAdapter.SignatureClickListener {

    public static final int DEFAULT_VALUE = 0;
    public AppCompatImageView menuButton;
    public FloatingActionButton fab;
    public Toolbar toolbar;
    public JsonHelper selector;
    public GalleryAdapter adapter;
    /**
     * These defaults apply only when the activity has no intent; a missing extra instead yields
     * true for previewMode and reduceImageSize.
     */
    public boolean previewMode, allowMultipleSelection = true, reduceImageSize;
    public int selectionsLimit = -1;
    public String calledId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // selector is assigned in attachBaseContext, which runs before onCreate, so it is already
        // set here.
        selector.applySavedBrightness(this);
        toolbar = findViewById(R.id.toolbar_gallery);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        if (intent != null) {
            allowMultipleSelection = intent.getBooleanExtra("me_allowMultipleSelection", true);
            selectionsLimit = intent.getIntExtra("me_selectionsLimit", -1);
            reduceImageSize = intent.getBooleanExtra("me_reduceImageSize", true);
            previewMode     = intent.getBooleanExtra("me_previewMode", true);
            calledId        = intent.getStringExtra("me_calledID");
        }
        fab = findViewById(R.id.gallery_fab);
        // In preview mode the fab is hidden and never gets a click listener.
        if (previewMode) fab.hide();
        else fab.setOnClickListener(new GalleryClickListener(this,1));
        final RecyclerView recycler_view = findViewById(R.id.gallery_recycler_view);
        int screenWidth = 0;
        // Tablets read the opposite axis to phones for the same orientation: portrait uses
        // heightPixels on a tablet but widthPixels on a phone. Any other orientation leaves
        // screenWidth at 0.
        if (AtraxKT.isTablet) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                screenWidth = getResources().getDisplayMetrics().heightPixels;
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenWidth = getResources().getDisplayMetrics().widthPixels;
            }
        } else {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                screenWidth = getResources().getDisplayMetrics().widthPixels;
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenWidth = getResources().getDisplayMetrics().heightPixels;
            }
        }
        // Each column is 128dp wide in pixels; for example 1080 px at density 3 gives 1080 / 384 =
        // 2.8, truncated to 2 columns of 540 px each.
        int numberOfColumns = (int) (screenWidth / (getResources().getDisplayMetrics().density * 128));
        // A width under 128dp, including the 0 from an unmatched orientation, gives 0 columns, so
        // 2 are used; with width 0 the item width is then 0 too.
        if (numberOfColumns == 0) numberOfColumns = 2;
        int itemWidth = screenWidth / numberOfColumns;
        recycler_view.setLayoutManager(new GridLayoutManager(this, numberOfColumns));
        recycler_view.setAdapter(adapter = new GalleryAdapter(this, itemWidth, selectionsLimit, allowMultipleSelection));
        // Loader id 1 is created by onCreateLoader, and its cursor arrives in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(1, null, this);
        menuButton = toolbar.findViewById(R.id.menu_button);
        setButtonIcon(R.drawable.ic_arrow_back);
        menuButton.setOnClickListener(new GalleryClickListener(this,0));
        // With clicked false and nothing selected this hides the fab, shows the back arrow and
        // clears the title.
        updateSelectionTitle(false);
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] selectionColumns = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MEDIA_TYPE
        };
        Uri filesCursorUri = MediaStore.Files.getContentUri("external");
        // The selection keeps only rows whose media type is image, and the sort puts the most
        // recently added first.
        return new DriverCardLoader(this, filesCursorUri, selectionColumns, MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // Detach the current cursor from the adapter and close it
        Cursor oldCursor = adapter.cursor;
        // The adapter's reference is cleared before closing, so the adapter cannot read a closed
        // cursor.
        if (oldCursor != null) {
            adapter.cursor = null;
            oldCursor.close();
        }
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor o) {
        Cursor cursor = (Cursor) o;
        // Swap in the new cursor and close the previous one
        Cursor oldCursor = adapter.cursor;
        // If the same cursor is delivered again, it is neither re-set nor closed, because closing
        // it would break the adapter that still uses it.
        if (oldCursor == cursor) {
            oldCursor = null;
        } else {
            adapter.cursor = cursor;
            // A null cursor clears the adapter's cursor without a notify.
            if (cursor != null) {
                adapter.notifyDataSetChanged();
            }
        }
        if (oldCursor != null) {
            oldCursor.close();
        }
        // Shows the empty-gallery placeholder when the adapter reports no items.
        if (adapter.getItemCount() == 0)
            findViewById(R.id.gallery_noFiles).setVisibility(View.VISIBLE);
        else findViewById(R.id.gallery_noFiles).setVisibility(View.GONE);
    }

    @Override
    public final void onImageSelected(Uri contentUri, boolean clicked, int position) {
        // A null uri skips any preview but still refreshes the selection title below.
        if (contentUri != null) {
            // Outside preview mode a confirm dialog shows the image with cancel and add buttons,
            // and PreviewClickListener receives the tapped position; in preview mode the file is
            // opened directly.
            if (!previewMode) {
                final DialogHelper dialogHelper = new DialogHelper();
                dialogHelper.showFullDialog(this, R.layout.alertdialog_preview_file, -1, true, true, getString(R.string.btnCANCEL_upperCase), getString(R.string.add).toUpperCase(), new PreviewClickListener(this, dialogHelper, position), null, null);
                View dialogView = dialogHelper.dialogView;
                dialogHelper.fullWidth = true;
                ImageView imageView = dialogView.findViewById(R.id.imageView);
                imageView.setVisibility(View.VISIBLE);
                TextView previewText = dialogView.findViewById(R.id.previewFileTxt);
                previewText.setText(getString(R.string.previewSelectedImage));
                Glide.with(this).load(contentUri).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageView);
            } else selector.openFile(this, null, contentUri);
        }
        // The title is only refreshed when multiple selection is allowed.
        if (allowMultipleSelection) updateSelectionTitle(clicked);
    }

    /**
     * Walks the selected paths by index with keyAt, so files are listed in ascending key order;
     * each display name is the last path segment, e.g. /sdcard/DCIM/a.jpg gives a.jpg.
     */
    public final void convertSelectedFiles() {
        SparseArray<String> selectedFiles = adapter.selectedPaths;
        final ArrayList<Media_helper.SourceItem> fileList = new ArrayList<>();
        for (int i = 0; i < selectedFiles.size(); i++) {
            String imageUri    = selectedFiles.get(selectedFiles.keyAt(i));
            fileList.add(new Media_helper.SourceItem(new File(imageUri).getName(), imageUri));
        }
        // With no selection no task runs and the activity stays open.
        if (!fileList.isEmpty()) {
            new Media_helper.FileConvertTask(this, reduceImageSize, fileList, new Media_helper.ConvertCallback() {
                @Override
                public void onConverted(Media_helper.FileListParcel fileListParcel, List<String> errorList) {
                    // If conversion produces no files, no result is set and the activity stays
                    // open.
                    if (fileListParcel.fileList.size() > 0) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("me_selectedFiles", Parcels.wrap(fileListParcel));
                        returnIntent.putExtra("me_calledID", calledId);
                        ArrayList<String> errors = (ArrayList<String>) errorList;
                        // The error list is attached only when it has entries.
                        if (errors.size() > 0)
                            returnIntent.putStringArrayListExtra("me_errorList", errors);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                }
            }).execute();
        }
	}
	
    /**
     * In preview mode an unclicked refresh just hides the fab; otherwise the fab, the icon and the
     * title follow the current selection count.
     */
    public final void updateSelectionTitle(boolean clicked) {
        if (previewMode && !clicked) {
            fab.hide();
            return;
        }
        // A null selection map counts as zero selected.
        int selectedItemsSize = (adapter.selectedPaths != null ? adapter.selectedPaths.size() : 0);
        TextView titleTextView;
        if (selectedItemsSize > 0) {
            fab.show();
            // While items are selected the menu button shows a cancel icon and the title reads
            // e.g. "Selected: 3".
            setButtonIcon(R.drawable.cancel);
            titleTextView = (AppCompatTextView) toolbar.findViewById(R.id.text);
            titleTextView.setText(getString(R.string.selected).concat(": ").concat(String.valueOf(adapter.selectedPaths != null ? adapter.selectedPaths.size() : 0)));
        } else {
            fab.hide();
            titleTextView = (AppCompatTextView) toolbar.findViewById(R.id.text);
            // After a click that empties the selection the icon is left as it was, and the title
            // shows a count of 0 rather than being cleared.
            if (!clicked) setButtonIcon(R.drawable.ic_arrow_back);
            titleTextView.setText(clicked ? getString(R.string.selected).concat(": 0") : "");
        }
    }

    /**
     * Also stores the resource id as the button's tag, so the icon currently shown can be read
     * back from the view.
     */
    public final void setButtonIcon(int pIcon) {
        menuButton.setImageResource(pIcon);
        menuButton.setTag(pIcon);
    }
    @Override
    public final void attachBaseContext(Context newBase) {
        selector = JsonHelper.InstanceHolder.instance;
        // Wraps the base context with the standby driver's language before the superclass attaches
        // it.
        super.attachBaseContext(SessionProvider.wrapContext(newBase, AtraxKT.serverConfig.getStandbyDriver().language));
    }
    @Override
    public final void onResume() {
        super.onResume();
        // Hides the overlay widget each time this screen returns to the foreground.
        OverlayWidget.hideWidget(this);
    }
}
