/*
 * Activity that launches the camera as soon as it is created and then shows the captured photo in
 * a CropImageView for cropping. onCreate starts the capture with request code 1, and
 * onActivityResult checks that code, decodes the file at AtraxKT.capturedPhotoPath, rotates it
 * through Media_helper and hands it to the crop view. Cancel and send buttons delegate to
 * CropClickListener with codes 0 and 1. Any non-OK camera result, or a failure to load the
 * PaperDetect library, ends the activity with result 0. attachBaseContext applies the standby
 * driver's language to the resources before anything else runs.
 */
package pl.renrovel.jatrax_kt_mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;

import app.ui.JsonHelper;
import app.ui.CameraHelper;
import app.ui.CropClickListener;
import app.ui.ConfigStore;
import app.ui.SessionProvider;

import java.io.File;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;
import pl.renrovel.jatrax_kt_mobile.helpers.paperDetect.PaperDetect;
import pl.renrovel.jatrax_kt_mobile.model.smartCropper.CropImageView;

public class CropImage_Activity extends BaseClass
{
    /**
     * Same value as Activity.RESULT_CANCELED, so callers see a normal cancellation.
     */
    public static final int resultCanceled = 0;

    public final ConfigStore defaultSettings = ConfigStore.InstanceHolder.INSTANCE;
    public String calledId;
    public CropImageView cropImageView;
    public JsonHelper languageHelper;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK)
        {
            setResult(resultCanceled);
            finish();
        }
        else
        {
            Bitmap newOrientedBitmap = null;
            File photoFile = new File(AtraxKT.capturedPhotoPath);

            // Code 1 is the request code passed to startCameraCapture in onCreate; for any other
            // code, or a missing file, no bitmap is built and the crop view keeps its current
            // image.
            if (requestCode == 1 && photoFile.exists())
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                int sampleSize = 1;

                // The larger side divided by 1000 sets the sample size, e.g. 3000x2000 gives 3000
                // / 1000 = 3 and 1500x800 gives 1; sides of 1000 or less keep the size at 1.
                if (options.outHeight > 1000 || options.outWidth > 1000)
                    sampleSize = options.outHeight > options.outWidth ? options.outHeight / 1000 : options.outWidth / 1000;

                // inSampleSize is clamped to at least 1, which decodes at full resolution.
                options.inSampleSize = sampleSize >= 1 ? sampleSize : 1;

                Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath(), options);
                Media_helper helper = new Media_helper();
                newOrientedBitmap = helper.rotateImageIfRequired(bitmap, photoFile.getPath());
            }

            if (newOrientedBitmap != null)
                cropImageView.setImageToCrop(newOrientedBitmap);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!PaperDetect.loadLibrary())
        {
            setResult(resultCanceled);
            finish();
        }

        setContentView(R.layout.activity_crop_image);
        // languageHelper is already set here because attachBaseContext runs before onCreate.
        languageHelper.applySavedBrightness(this);

        Intent receivedIntent = getIntent();

        // Without an intent calledId stays null and is passed to the camera call as null.
        if (receivedIntent != null)
            calledId = receivedIntent.getStringExtra("me_calledID");

        findViewById(R.id.cropImage_cancelButton).setOnClickListener(new CropClickListener(this, 0));

        Button btnSend = findViewById(R.id.cropImage_sendButton);
        btnSend.setText(getString(R.string.send));
        btnSend.setOnClickListener(new CropClickListener(this, 1));

        cropImageView = findViewById(R.id.cropImage);
        CameraHelper cameraHelper = new CameraHelper(this);
        File cameraDirectory = Media_helper.getCameraDirectory();
        CameraHelper.CameraTarget cameraTarget = cameraHelper.resolveCameraTarget(this, null, cameraDirectory);
        // resolveCameraTarget may return null, and then no capture starts and no result arrives.
        if (cameraTarget != null)
        {
            cameraHelper.startCameraCapture(cameraTarget.activity, calledId, null,
                    cameraDirectory, cameraTarget.resolveInfo,
                    1);
        }
    }

    @Override
    public final void attachBaseContext(Context newBase)
    {
        languageHelper = JsonHelper.InstanceHolder.instance;
        // The wrapped context makes getString and layouts resolve in the standby driver's
        // language.
        super.attachBaseContext(SessionProvider.wrapContext(newBase, AtraxKT.serverConfig.getStandbyDriver().language));
    }

}
