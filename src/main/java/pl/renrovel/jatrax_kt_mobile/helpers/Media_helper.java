package pl.renrovel.jatrax_kt_mobile.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;

import app.ui.LogFiles;
import app.ui.StringUtils;
import app.ui.ConfigStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class Media_helper
{
    /**
     * Multiplied by 1024 where it is used, so 160 gives a threshold of 163840 bytes.
     */
    private static final int MAX_SIZE = 160; // [kB] Mniejsze zdjęcia nie są konwertowane (MUSI być w kiB!)
    /**
     * Compared as MAX_SERVER_SIZE * 1024 = 2097152 bytes against the file that will actually be
     * sent, whether it was converted or not.
     */
    private static final int MAX_SERVER_SIZE = 2048; // [kB] Większe pliki nie są wysyłane (MUSI być w kiB!)

    /**
     * Pictures whose longer side is at most this many pixels are decoded at full resolution.
     */
    private static final int MAX_WIDTH = 2000; // [pix]
    /**
     * JPEG quality given to Bitmap.compress for pictures up to MAX_WIDTH. Larger ones get a lower
     * value.
     */
    private static final int COMPRESSION = 40; // [%]

    /**
     * Called on the UI thread from onPostExecute, even when the task stopped early. In that case
     * both lists are empty.
     */
    public interface ConvertCallback
    {
        void onConverted(FileListParcel fileList, List<String> notAccExtFiles); // notAccExtFiles lista plików do niewysłania (między innymi za duże pliki)
    }

    // Klasa pomocnicza :)
    public static final class SourceItem
    {
        public String itemName;
        public String itemPath;

        public SourceItem(String name, String path)
        {
            this.itemName = name;
            this.itemPath = path;
        }
    }

    /**
     * changed is true only when preparePictureForSend wrote a new file. Then fileNameWithPath
     * points at that file and orgFileNameWithPath at the source.
     */
    @Parcel
    public static class FileListItem
    {
        public String name;
        public String fileNameWithPath;
        public String orgFileNameWithPath;
        public boolean changed;
        public long size;

        public FileListItem(String name, String path)
        {
            this.name = name;
            this.orgFileNameWithPath = "";
            this.fileNameWithPath = path;
            this.changed = false;
        }
    }

    @Parcel
    public static class FileListParcel
    {
        public List<FileListItem> fileList = new ArrayList<>();
    }

    @Parcel
    public static class PathInfo
    {
        public String actualPath = "root";
        public List<String> listHistory = new ArrayList<>();
    }

    public static File getCameraDirectory()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), AtraxKT.pathSeparator + "Camera");
    }

    public static String getUserTempPath()
    {
        return LogFiles.internalDir + AtraxKT.pathSeparator + "usr_data" + AtraxKT.pathSeparator + AtraxKT.serverConfig.getStandbyDriver().login + AtraxKT.pathSeparator + "temp";
    }

    /**
     * Converts the chosen items in the background behind a modal progress dialog. The activity is
     * held only weakly, so the task does not keep a closed screen alive.
     */
    public static final class FileConvertTask extends AsyncTask<Void, Integer, Boolean>
    {
        public final WeakReference<Activity> activityRef;
        public final FileListParcel result = new FileListParcel();
        public final ArrayList<String> oversizedNames = new ArrayList<>();

        public final List<SourceItem> sourceItems;
        public final boolean convertPictures;
        public final ConvertCallback callback;

        public ProgressDialog progressDialog;

        public FileConvertTask(Activity activity, boolean convertPictures, List<SourceItem> sourceItems, ConvertCallback callback)
        {
            this.activityRef = new WeakReference<>(activity);
            this.convertPictures = convertPictures;
            this.sourceItems = sourceItems;
            this.callback = callback;
        }

        @Override
        public final void onPreExecute()
        {
            super.onPreExecute();

            // The dialog is created even for an empty list but is shown only when there are items.
            // Its maximum equals the item count.
            progressDialog = new ProgressDialog(activityRef.get());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activityRef.get().getString(R.string.convertingFiles));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            if (sourceItems == null || sourceItems.isEmpty())
                return;
            progressDialog.setMax(sourceItems.size());
            progressDialog.show();
        }

        @Override
        public final Boolean doInBackground(Void... params)
        {
            int currentCounter = 0;
            if (sourceItems == null || sourceItems.isEmpty())
                return Boolean.FALSE;
            final String tempPath = getUserTempPath();
            final ConfigStore fileUtils = ConfigStore.InstanceHolder.INSTANCE;
            // With conversion on, nothing is processed unless the temp directory passes
            // createDirectory. The callback then receives empty lists.
            if (convertPictures && !fileUtils.createDirectory(tempPath))
                return Boolean.FALSE;
            // One instance serves all items, because its methods keep no state between calls.
            final Media_helper mediaTempHelper = new Media_helper();

            while (currentCounter < sourceItems.size()) {
                SourceItem current = sourceItems.get(currentCounter);

                // The counter is raised before publishing, so progress runs from 1 to size and
                // reaches the maximum on the last item.
                currentCounter++;
                publishProgress(currentCounter);

                FileListItem currentItem = new FileListItem(current.itemName, current.itemPath);
                // Set for unconverted items too, so the source path survives if fileNameWithPath
                // is swapped below.
                currentItem.orgFileNameWithPath = current.itemPath;

                if (convertPictures && fileUtils.getFileCategory(current.itemName).equals("Picture")) {
                    // Konwertujemy fotki :)
                    final String pictureName = current.itemName;
                    // The random suffix gives each temp copy its own name when several pictures
                    // share a name.
                    final int randomSuffix = Math.abs(AtraxKT.random.nextInt());
                    File file;
                    if (pictureName == null)
                        file = null;
                    else {
                        final String extension = fileUtils.getFileExtension(pictureName).toLowerCase();
                        final String baseName = fileUtils.getFileNameWithoutExtension(pictureName) + "-" + randomSuffix;
                        file = new File(StringUtils.concat(baseName, extension));
                        // Dopisujemy numer kopii, dopóki nazwa jest zajęta
                        int copyNumber = 1;
                        while (file.exists()) {
                            file = new File(StringUtils.newStringBuilder(baseName).append("(").append(Integer.toString(copyNumber)).append(")").append(extension).toString());
                            copyNumber++;
                        }
                    }
                    if (file != null) { // znaczy, że się udało :)
                        final String tempFileName = new File(tempPath, file.toString()).toString();
                        FileListItem receivedItem = mediaTempHelper.preparePictureForSend(current.itemName, currentItem.fileNameWithPath, tempFileName);
                        // This is null only when a name or path was empty. The item then keeps its
                        // original file.
                        if (receivedItem != null) {
                            currentItem.size = receivedItem.size;
                            // If conversion failed, changed stays false and the original file is
                            // sent.
                            if (receivedItem.changed) {
                                currentItem.fileNameWithPath = receivedItem.fileNameWithPath;
                                currentItem.changed = true;
                            }
                        }
                    }
                } else
                    currentItem.size = new File(currentItem.fileNameWithPath).length();

                // Measured on the file that will be sent, so a picture that shrank below 2 MB gets
                // through. Oversized items go only into the skip list, never into result.
                if (new File(currentItem.fileNameWithPath).length() > (MAX_SERVER_SIZE * 1024)) // 2MB
                    oversizedNames.add(currentItem.name);
                else
                    result.fileList.add(currentItem);
            }

            return Boolean.TRUE;
        }

        @Override
        public final void onProgressUpdate(Integer... values)
        {
            // progressDialog is always set here, because onPreExecute runs before any progress
            // update.
            progressDialog.setProgress(values[0]);
        }

        @Override
        public final void onPostExecute(Boolean success)
        {
            if (progressDialog != null)
                progressDialog.dismiss();
            // Runs whether doInBackground returned TRUE or FALSE.
            if (callback != null)
                callback.onConverted(result, oversizedNames);
        }
    }

    /**
     * Returns the source unchanged (changed false) when it is under 163840 bytes. Otherwise it
     * decodes, downsamples, rotates by EXIF and writes a JPEG to fileNameWithPath. On an
     * IOException the item comes back unchanged with the source size. Returns null only for a null
     * or empty argument.
     */
    public final FileListItem preparePictureForSend(String nameNoExt, String orgFileNameWithPath, String fileNameWithPath)
    {
        if (nameNoExt == null || nameNoExt.isEmpty() || orgFileNameWithPath == null || orgFileNameWithPath.isEmpty() || fileNameWithPath == null || fileNameWithPath.isEmpty())
            return null;
        File currentFile = new File(orgFileNameWithPath);
        FileListItem result = new FileListItem(nameNoExt, orgFileNameWithPath);

        result.size = currentFile.length();
        if (result.size < (MAX_SIZE * 1024)) // Obrazek "w normie" :)
            return result;

        BitmapFactory.Options option = new BitmapFactory.Options();
        // A bounds-only decode reads the dimensions without allocating pixels.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(orgFileNameWithPath, option);
        int width = option.outWidth;
        int height = option.outHeight;

        final int largestDimension = height > width ? height : width;
        int inSampleSize = 4;
        int compression = COMPRESSION;

        if (largestDimension > MAX_WIDTH) {
            if (largestDimension <= MAX_WIDTH && largestDimension <= 2 * MAX_WIDTH) {
                if (largestDimension <= 5000) {
                    if (largestDimension <= 6000) {
                        if (largestDimension <= 8000) {
                            inSampleSize = 2;
                        } else {
                            inSampleSize = 6;
                            compression = 30;
                        }
                    } else {
                        compression = 30;
                    }
                }
            } else {
                inSampleSize = 2;
                compression = 25;
            }
        } else
            inSampleSize = 1;

        try (InputStream isIn = new FileInputStream(currentFile);
             FileOutputStream resStream = new FileOutputStream(fileNameWithPath))
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;

            // result.fileNameWithPath still holds the source path here, so the EXIF orientation is
            // read from the original. The JPEG from compress has no orientation tag, so the pixels
            // must be rotated before writing.
            final Bitmap out = rotateImageIfRequired(BitmapFactory.decodeStream(isIn, null, options), result.fileNameWithPath);

            out.compress(Bitmap.CompressFormat.JPEG, compression, resStream);
            out.recycle();

            result.changed = true;
            result.fileNameWithPath = fileNameWithPath;
            result.orgFileNameWithPath = orgFileNameWithPath;
            // Taken from the open output channel, i.e. the bytes written to the new file.
            result.size = resStream.getChannel().size();
        } catch (IOException ioErr) {
            LogFiles.logMessage("(preparePictureForSend) ", ioErr);
        }

        return result;
    }

    public final Bitmap rotateBitmap(Bitmap source, int angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // For 90 and 270 degrees the result has width and height swapped. filter true smooths the
        // rotated pixels.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public final Bitmap rotateImageIfRequired(Bitmap img, String path)
    {
        // Stays NORMAL if reading EXIF fails, so the image is returned as decoded.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface ei = new ExifInterface(path);
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            LogFiles.logMessage("(rotateImageIfRequired) ", e);
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(img, 270);
            // Any other tag value, mirrored ones included, returns img itself rather than a copy.
            default:
                return img;
        }
    }
}
