/*
 * Drives the app's file explorer, gallery and crop screen under Robolectric, and checks how chosen
 * files and photos come back to whoever opened them. Each test logs in through LoggedInDriver and
 * writes generated pictures into the emulated Download folder with picture(). It then builds each
 * next activity from the intent the previous screen recorded, and hands results back with
 * receiveResult, because Robolectric records started activities without running them. choose()
 * finds a row by path in the adapter's items and clicks the matching list child, so the list is
 * laid out first. The crop tests share PAPER: photographed() paints a photo from those corners,
 * and the assertions compare the detected frame and the straightened result against the same
 * corners.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import app.ui.MessagesFragment;
import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.CropImage_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.File_Explorer_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Gallery_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.adapters.File_Explorer_adapter;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;

/**
 * Documents, the file picker the chat and the orders open, and the document photo cropped on the
 * paper's corners (the smart_cropper library's stand-in, stubs/smart-cropper).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartCropperLibrary.class)
public class DocumentsTest
{
    @Test
    public void documentsFromTheDrawerListsPicturesAndPreviewsThem() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        Main_Activity main = LoggedInDriver.openMain();
        // picture() returns the file inside Download, so its parent is the folder the rest of the
        // test lists.
        File downloads = picture("b.jpg", 40, 30, false).getParentFile();
        picture("a.png", 40, 30, false);
        // A text file and a subfolder check that the listing drops non-pictures but keeps folders.
        new File(downloads, "notes.txt").createNewFile();
        new File(downloads, "old").mkdirs();
        // Without an app that handles viewing images, the preview intent would have nothing to
        // resolve to.
        installViewer();

        ListView drawer = main.findViewById(R.id.listDrawer);
        // Drawer rows follow the card adapter's items, so the index of the documents key is also
        // the row to click; if the key is missing, get() runs past the end and throws.
        int position = 0;
        while (!main.cardAdapter.items.get(position).key.equals("MENU_ID_DOCUMENTS"))
            position++;
        drawer.performItemClick(null, position, position);
        LoggedInDriver.idle(5);
        // The drawer opens the explorer for a result, and Robolectric only records this, so the
        // explorer is built from the recorded intent and its result is fed back by hand further
        // down.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        File_Explorer_Activity explorer = Robolectric.buildActivity(File_Explorer_Activity.class, opened.intent).setup().get();

        // Documents leave out the camera; pictures, then the two folders.
        assertEquals(Arrays.asList(explorer.getString(R.string.pictures), explorer.getString(R.string.documents),
                explorer.getString(R.string.downloads)), names(explorer).subList(0, 3));
        choose(explorer, downloads.getPath());
        // Up first, folders before files, by name; only pictures are listed.
        assertEquals(Arrays.asList(explorer.getString(R.string.up), "old", "a.png", "b.jpg"), names(explorer));

        // Only a preview: a chosen file offers nothing to send.
        choose(explorer, new File(downloads, "a.png").getPath());
        assertFalse(explorer.fab.isOrWillBeShown());
        ListView files = explorer.findViewById(R.id.fileList);
        // Rows are up, old, a.png, b.jpg, so child 3 is b.jpg; that matches the image/jpeg type
        // and the path checked below.
        files.getChildAt(3).findViewById(R.id.previewButton).performClick();
        Intent preview = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, preview.getAction());
        assertEquals("image/jpeg", preview.getType());
        assertEquals(explorer.getPackageName() + ".provider", preview.getData().getAuthority());
        assertTrue(preview.getData().getPath(), preview.getData().getPath().endsWith("/Download/b.jpg"));

        // A long press offers to delete a picture; confirmed, it leaves the folder and the list.
        files.getOnItemLongClickListener().onItemLongClick(files, files.getChildAt(2), 2, 2);
        LoggedInDriver.idle(5);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.customList);
        StandInTest.layOut(menu);
        // The first entry of the long-press menu is the delete action that the confirmation below
        // answers.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        LoggedInDriver.idle(5);
        StandIn.clickDialogButton(explorer.getString(R.string.btnYES_upperCase));
        // Deletion finishes after the click returns, so the loop polls for up to 300 idle steps
        // until the file is gone.
        for (int i = 0; i < 300 && new File(downloads, "a.png").exists(); i++)
            LoggedInDriver.idle(1);
        LoggedInDriver.idle(5);
        assertFalse(new File(downloads, "a.png").exists());
        assertEquals(Arrays.asList(explorer.getString(R.string.up), "old", "b.jpg"), names(explorer));

        // Back goes up to the drives, then closes Documents; the screen shown before comes back.
        explorer.onBackPressed();
        assertEquals(explorer.getString(R.string.pictures), names(explorer).get(0));
        explorer.onBackPressed();
        assertTrue(explorer.isFinishing());
        // Main only sees the explorer's finish once its result is delivered here; the dashboard
        // check depends on this step.
        shadowOf(main).receiveResult(opened.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        LoggedInDriver.idle(5);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MENU_ID_DASHBOARD").isVisible());
    }

    @Test
    public void chosenFilesComeBackToTheCallerLargePicturesReduced() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        File small = picture("small.png", 40, 30, false);
        File downloads = small.getParentFile();
        // Random pixels keep the PNG from compressing, so this 600×500 file lands over the size
        // limit and gets reduced, while the 40×30 ones stay under it.
        File large = picture("large.png", 600, 500, true);
        picture("other.png", 40, 30, false);
        File_Explorer_Activity explorer = chatPicker();
        choose(explorer, downloads.getPath());
        // Opening a folder chooses no file, so the send button stays hidden.
        assertFalse(explorer.fab.isOrWillBeShown());

        choose(explorer, small.getPath());
        choose(explorer, large.getPath());
        choose(explorer, new File(downloads, "other.png").getPath());
        assertTrue(explorer.fab.isOrWillBeShown());
        // A second tap takes a file out again.
        choose(explorer, new File(downloads, "other.png").getPath());
        // Reducing the large picture takes time before the explorer finishes, so this waits up to
        // 500 idle steps.
        explorer.fab.performClick();
        for (int i = 0; i < 500 && !explorer.isFinishing(); i++)
            LoggedInDriver.idle(1);

        ShadowActivity picked = shadowOf(explorer);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        assertEquals(MessagesFragment.class.toString(), picked.getResultIntent().getStringExtra("me_calledID"));
        List<Media_helper.FileListItem> files = chosen(picked.getResultIntent());
        assertEquals(2, files.size());
        // Under 160 kB a picture goes as it is; a larger one as a smaller JPEG in the driver's temp folder.
        Media_helper.FileListItem first = files.get(0).name.equals("small.png") ? files.get(0) : files.get(1);
        Media_helper.FileListItem second = files.get(0) == first ? files.get(1) : files.get(0);
        assertFalse(first.changed);
        assertEquals(small.getPath(), first.fileNameWithPath);
        assertTrue(second.changed);
        assertEquals(large.getPath(), second.orgFileNameWithPath);
        File reduced = new File(second.fileNameWithPath);
        // Canonical paths are compared so that differently written forms of the same temp folder
        // still match.
        assertEquals(new File(Media_helper.getUserTempPath()).getCanonicalPath(), reduced.getParentFile().getCanonicalPath());
        assertTrue(reduced.length() < large.length());
        assertEquals(reduced.length(), second.size);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(reduced.getPath(), bounds);
        // The reduced file is smaller yet still 600 wide, so the reduction here comes from
        // recompressing, not from scaling the width down.
        assertEquals(600, bounds.outWidth);
    }

    @Test
    public void picturesChosenInTheGalleryComeBackThroughThePicker() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        for (String name : new String[]{"p1.png", "p2.png", "p3.png"})
            picture(name, 40, 30, false);
        // Registered under the media store's authority, MediaRows answers the gallery's queries
        // with the three pictures written above.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        File_Explorer_Activity explorer = chatPicker();
        assertEquals(explorer.getString(R.string.pictures), explorer.adapter.items.get(1).name);
        // The search starts at row 1, the pictures row, so an earlier row with the same path can't
        // take the tap.
        choose(explorer, explorer.adapter.items.get(1).path, 1);
        ShadowActivity.IntentForResult opened = shadowOf(explorer).getNextStartedActivityForResult();

        // All three pictures chosen go back to the picker.
        Gallery_Activity gallery = openGallery(opened.intent);
        select(gallery, 3);
        gallery.fab.performClick();
        for (int i = 0; i < 500 && !gallery.isFinishing(); i++)
            LoggedInDriver.idle(1);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(3, chosen(shadowOf(gallery).getResultIntent()).size());

        // With a limit of two, the third tap leaves the picture out.
        Gallery_Activity limited = openGallery(new Intent(opened.intent).putExtra("me_selectionsLimit", 2));
        select(limited, 3);
        assertEquals(2, limited.adapter.selectedPaths.size());
        assertEquals(limited.getString(R.string.selected) + ": 2", ((TextView) limited.toolbar.findViewById(R.id.text)).getText().toString());

        // The first gallery's result, with all three pictures, is what the explorer receives; the
        // limited gallery is only inspected.
        shadowOf(explorer).receiveResult(opened.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertTrue(explorer.isFinishing());
        Intent result = shadowOf(explorer).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        // Request code 2 marks a gallery result; the camera path below returns 1.
        assertEquals(2, result.getIntExtra("myRequestCode", 0));
        assertEquals(MessagesFragment.class.toString(), result.getStringExtra("me_calledID"));
        assertEquals(3, chosen(result).size());
    }

    /**
     * Results carry the list wrapped by Parceler under me_selectedFiles; unwrapping gives back the
     * helper's parcel type.
     */
    private static List<Media_helper.FileListItem> chosen(Intent result)
    {
        return ((Media_helper.FileListParcel) Parcels.unwrap(result.getParcelableExtra("me_selectedFiles"))).fileList;
    }

    /** The gallery once it shows the pictures the media store lists. */
    private static Gallery_Activity openGallery(Intent intent) throws Exception
    {
        // The gallery loads its rows after setup, so this polls up to 300 idle steps until items
        // appear.
        Gallery_Activity gallery = Robolectric.buildActivity(Gallery_Activity.class, intent).setup().get();
        for (int i = 0; i < 300 && gallery.adapter.getItemCount() == 0; i++)
            LoggedInDriver.idle(1);
        // Exactly three rows are expected: MediaRows lists every file in Download, and these tests
        // write only the three pictures there.
        assertEquals(3, gallery.adapter.getItemCount());
        return gallery;
    }

    /** A long press on the first picture starts the selection; taps add the next ones. */
    private static void select(Gallery_Activity gallery, int count) throws Exception
    {
        RecyclerView grid = gallery.findViewById(R.id.gallery_recycler_view);
        // Children exist only after layout; count must not exceed the laid-out children, or
        // getChildAt returns null.
        StandInTest.layOut(grid);
        grid.getChildAt(0).findViewById(R.id.mediastoreCardView).performLongClick();
        for (int i = 1; i < count; i++)
            grid.getChildAt(i).findViewById(R.id.mediastoreCardView).performClick();
        LoggedInDriver.idle(2);
    }

    /** The media store's image rows: the pictures in Download. */
    public static final class MediaRows extends ContentProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // Columns follow whatever projection the gallery asks for, so each row is filled
            // column by column.
            MatrixCursor rows = new MatrixCursor(projection);
            File[] files = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).listFiles();
            // Sorting by path fixes the order, which keeps the _ID values the same between
            // queries.
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++)
            {
                Object[] row = new Object[projection.length];
                // _ID counts from 1, DATA is the path, MEDIA_TYPE is always image, and any other
                // column gets the last-modified time in seconds, e.g. 1 700 000 000 500 ms becomes
                // 1 700 000 000.
                for (int c = 0; c < projection.length; c++)
                    row[c] = projection[c].equals(MediaStore.Files.FileColumns._ID) ? i + 1
                            : projection[c].equals(MediaStore.Files.FileColumns.DATA) ? files[i].getPath()
                            : projection[c].equals(MediaStore.Files.FileColumns.MEDIA_TYPE) ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                            : files[i].lastModified() / 1000;
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public boolean onCreate()
        {
            // Nothing to set up; only query serves rows, and the other operations below return
            // empty answers.
            return true;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    /** The paper of the photo: top left, top right, bottom right, bottom left. */
    private static final int[] PAPER = {80, 50, 330, 70, 310, 260, 60, 240};

    @Test
    public void documentPhotoIsCroppedToThePaper() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        File_Explorer_Activity explorer = chatPicker();
        ShadowActivity.IntentForResult cropping = chooseDocumentPicture(explorer);
        CropImage_Activity crop = photographed(cropping);

        // The frame starts on the corners of the paper.
        Point[] found = crop.cropImageView.mCropPoints;
        // Detection is allowed 3 pixels of error in x and in y for each corner.
        for (int i = 0; i < 4; i++)
        {
            assertTrue(found[i] + " near " + PAPER[i * 2] + "," + PAPER[i * 2 + 1],
                    Math.abs(found[i].x - PAPER[i * 2]) <= 3 && Math.abs(found[i].y - PAPER[i * 2 + 1]) <= 3);
        }
        crop.findViewById(R.id.cropImage_sendButton).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // The photo is now the straightened paper: as wide as its longer top or bottom edge, its
        // mark in the upper left quarter, white elsewhere.
        Bitmap cropped = BitmapFactory.decodeFile(AtraxKT.capturedPhotoPath);
        assertTrue(cropped.getWidth() + "x" + cropped.getHeight(), Math.abs(cropped.getWidth() - 251) <= 4 && Math.abs(cropped.getHeight() - 191) <= 4);
        // The mark was painted a quarter of the way along the top and left edges from the top left
        // corner, so after straightening it sits at one quarter of the width and one quarter of
        // the height.
        int mark = cropped.getPixel(cropped.getWidth() / 4, cropped.getHeight() / 4);
        assertTrue(Integer.toHexString(mark), Color.red(mark) > 180 && Color.green(mark) < 90);
        // Points near the bottom left and top right corners and in the lower right quarter must be
        // white; high green separates white from both the red mark and the dark desk.
        for (int[] at : new int[][]{{3, cropped.getHeight() - 4}, {cropped.getWidth() - 4, 3}, {cropped.getWidth() * 3 / 4, cropped.getHeight() * 3 / 4}})
            assertTrue(Arrays.toString(at), Color.green(cropped.getPixel(at[0], at[1])) > 200);

        // The picker hands the photo to the chat as a camera result.
        shadowOf(explorer).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(explorer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        // Request code 1 is how the chat tells a camera result from a gallery one.
        assertEquals(1, shadowOf(explorer).getResultIntent().getIntExtra("myRequestCode", 0));
        assertEquals(MessagesFragment.class.toString(), shadowOf(explorer).getResultIntent().getStringExtra("me_calledID"));
    }

    @Test
    public void crossedCornersAreNotCroppedAndCancelDropsThePhoto() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        File_Explorer_Activity explorer = chatPicker();
        CropImage_Activity crop = photographed(chooseDocumentPicture(explorer));
        // The right corners swapped: the frame's edges cross.
        Point[] points = crop.cropImageView.mCropPoints;
        // Order becomes top left, bottom right, top right, bottom left, so the edges from top left
        // to bottom right and from top right to bottom left cross.
        Point topRight = points[1];
        points[1] = points[2];
        points[2] = topRight;

        crop.findViewById(R.id.cropImage_sendButton).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // Still 400 wide, the full captured photo, so a refused crop leaves the file untouched.
        assertEquals(400, BitmapFactory.decodeFile(AtraxKT.capturedPhotoPath).getWidth());

        // The same explorer can start a second capture after the first crop has finished.
        crop = photographed(chooseDocumentPicture(explorer));
        crop.findViewById(R.id.cropImage_cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertFalse(new File(AtraxKT.capturedPhotoPath).exists());
    }

    /** The picker as the chat opens it (MessageSendClickListener): files to send, camera offered. */
    private static File_Explorer_Activity chatPicker()
    {
        // Reducing images is on, so large pictures shrink; preview mode is off, so chosen files
        // can be sent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), File_Explorer_Activity.class)
                .putExtra("me_reduceImageSize", true).putExtra("me_previewMode", false)
                .putExtra("me_calledID", MessagesFragment.class.toString());
        return Robolectric.buildActivity(File_Explorer_Activity.class, intent).setup().get();
    }

    /** With a camera app on the device, taps Take a picture and picks the document picture. */
    private static ShadowActivity.IntentForResult chooseDocumentPicture(File_Explorer_Activity explorer) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The camera feature and an activity answering IMAGE_CAPTURE in the default category make
        // the explorer offer Take a picture; implicit intents resolve only to filters with
        // CATEGORY_DEFAULT.
        packages.setSystemFeature("android.hardware.camera.any", true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);

        // Take a picture is the first row without a path.
        choose(explorer, "");
        ListView choice = ShadowDialog.getLatestDialog().findViewById(R.id.customList);
        StandInTest.layOut(choice);
        // Row 1 of the dialog must read takeDocumentPicture before it is clicked, so a changed
        // menu order fails here rather than silently picking something else.
        assertTrue(StandInTest.holds(choice.getChildAt(1), explorer.getString(R.string.takeDocumentPicture)));
        choice.performItemClick(choice.getChildAt(1), 1, 1);
        LoggedInDriver.idle(5);
        ShadowActivity.IntentForResult started = shadowOf(explorer).getNextStartedActivityForResult();
        assertEquals(CropImage_Activity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /**
     * Opens the crop screen, which starts the camera; the camera app writes its photo (a sheet of
     * paper on a dark desk, with a red mark near its upper left corner) to the URI it was given.
     */
    private static CropImage_Activity photographed(ShadowActivity.IntentForResult cropping) throws Exception
    {
        CropImage_Activity crop = Robolectric.buildActivity(CropImage_Activity.class, cropping.intent).setup().get();
        // The crop screen starts the camera itself as soon as it is set up, so the capture intent
        // is already recorded.
        ShadowActivity.IntentForResult capture = shadowOf(crop).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(crop.getPackageName() + ".provider", output.getAuthority());

        int width = 400, height = 300;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, Color.rgb(40, 40, 45));
        // The mark's centre lies a quarter along the top edge and a quarter along the left edge: x
        // = 80 + 62.5 − 5 = 137.5, y = 50 + 5 + 47.5 = 102.5, with a radius of 20.
        float markX = PAPER[0] + 0.25f * (PAPER[2] - PAPER[0]) + 0.25f * (PAPER[6] - PAPER[0]);
        float markY = PAPER[1] + 0.25f * (PAPER[3] - PAPER[1]) + 0.25f * (PAPER[7] - PAPER[1]);
        // Only pixels inside the paper are painted: red within the mark's circle, white elsewhere;
        // the rest keep the dark desk colour.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (inside(x, y))
                    pixels[y * width + x] = Math.hypot(x - markX, y - markY) < 20 ? Color.rgb(230, 20, 20) : Color.WHITE;
        Bitmap photo = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // The URI is the provider's for the file the crop screen keeps the photo in.
        File file = new File(AtraxKT.capturedPhotoPath);
        // No camera app runs, so the photo is written straight to capturedPhotoPath; this check
        // ensures the URI given to the camera names that same file.
        assertTrue(output.getPath(), output.getPath().endsWith("/" + file.getParentFile().getName() + "/" + file.getName()));
        try (OutputStream out = new FileOutputStream(file))
        {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // With EXTRA_OUTPUT the camera returns no data intent, so null matches what a real capture
        // delivers.
        shadowOf(crop).receiveResult(capture.intent, Activity.RESULT_OK, null);
        LoggedInDriver.idle(2);
        return crop;
    }

    /** Whether the point lies inside the paper (on the inner side of each of its edges). */
    private static boolean inside(int x, int y)
    {
        for (int i = 0; i < 4; i++)
        {
            // Edge i runs from corner i to the next, wrapping from the last corner to the first
            // through % 8.
            int x0 = PAPER[i * 2], y0 = PAPER[i * 2 + 1], x1 = PAPER[(i * 2 + 2) % 8], y1 = PAPER[(i * 2 + 3) % 8];
            // The cross product of the edge and the point is negative on the outer side for
            // clockwise screen corners; points on an edge give zero and count as inside. The long
            // cast keeps the products from overflowing int.
            if ((long) (x1 - x0) * (y - y0) - (long) (y1 - y0) * (x - x0) < 0)
                return false;
        }
        return true;
    }

    /** A picture in Download; a noisy one doesn't shrink as a PNG. */
    private static File picture(String name, int width, int height, boolean noisy) throws Exception
    {
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        int[] pixels = new int[width * height];
        // Seed 7 makes the noise, and so the file size, the same on every run.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = noisy ? 0xff000000 | random.nextInt(0x1000000) : Color.BLUE;
        File file = new File(downloads, name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                    .compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** An app that views pictures. */
    private static void installViewer()
    {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        packages.addActivityIfNotPresent(viewer);
        // One filter matches any view intent, and a second matches content URIs of image types,
        // which is what the explorer's provider URI with image/jpeg needs.
        IntentFilter any = new IntentFilter(Intent.ACTION_VIEW);
        any.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(viewer, any);
        IntentFilter images = new IntentFilter(Intent.ACTION_VIEW);
        images.addCategory(Intent.CATEGORY_DEFAULT);
        images.addDataScheme("content");
        try
        {
            images.addDataType("image/*");
        }
        catch (IntentFilter.MalformedMimeTypeException e)
        {
            // The type is a fixed valid pattern, so this checked exception is only rethrown as a
            // test failure.
            throw new AssertionError(e);
        }
        packages.addIntentFilterForActivity(viewer, images);
    }

    private static List<String> names(File_Explorer_Activity explorer)
    {
        // Names in adapter order, which is the order the assertions compare against.
        List<String> names = new ArrayList<>();
        for (File_Explorer_adapter.FileItem item : explorer.adapter.items)
            names.add(item.name);
        return names;
    }

    /** Taps the row of that path in the explorer's list. */
    private static void choose(File_Explorer_Activity explorer, String path) throws Exception
    {
        choose(explorer, path, 0);
    }

    /** Taps the row of that path, from the row of that number on. */
    private static void choose(File_Explorer_Activity explorer, String path, int from) throws Exception
    {
        ListView files = explorer.findViewById(R.id.fileList);
        StandInTest.layOut(files);
        // Row index and list child index are taken as equal, which holds while every row is laid
        // out at once.
        for (int i = from; i < explorer.adapter.items.size(); i++)
            if (explorer.adapter.items.get(i).path.equals(path))
            {
                files.performItemClick(files.getChildAt(i), i, i);
                LoggedInDriver.idle(2);
                return;
            }
        // A missing path fails the test here instead of leaving later assertions to fail for an
        // unclear reason.
        throw new AssertionError("not listed: " + path);
    }
}
