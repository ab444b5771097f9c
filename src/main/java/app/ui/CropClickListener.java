/*
 * Handles the crop screen's buttons: action 0 discards the captured photo and closes, while any
 * other action checks the four crop points, crops the bitmap and writes it over the captured photo
 * file as JPEG. The result starts at 0 and is set to RESULT_OK only once a cropped bitmap was
 * obtained.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.CropImage_Activity;

public final class CropClickListener implements View.OnClickListener{
    /**
     * Zero means cancel; every other value means crop and save.
     */
    public final int action;
    public final CropImage_Activity activity;

    public CropClickListener(CropImage_Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }


    @Override
    public final void onClick(View v){

        switch (action){
            case 0:{
                // Cancelling deletes the captured photo file before finishing.
                activity.defaultSettings._deleteFile(AtraxKT.capturedPhotoPath);
                activity.setResult(0);
                activity.finish();
                break;
            }
            default:{

                // Presetting the result to 0 means every failure branch below reports 0 to the
                // caller.
                activity.setResult(0);
                boolean error = false;

                if(activity.cropImageView.isCropValid(activity.cropImageView.mCropPoints) ) {
                    Point topLeft, topRight, bottomRight, bottomLeft;
                    // Points are read in clockwise order from index 0: top-left, top-right,
                    // bottom-right, bottom-left.
                    topLeft = activity.cropImageView.mCropPoints[0];
                    topRight = activity.cropImageView.mCropPoints[1];
                    bottomRight = activity.cropImageView.mCropPoints[2];
                    bottomLeft = activity.cropImageView.mCropPoints[3];

                    // Each cross product's sign tells on which side of the topLeft–bottomRight
                    // diagonal a corner lies; e.g. -5 for bottomLeft and 7 for topRight give -35,
                    // so they lie on opposite sides.
                    long vp1p2p3 = activity.cropImageView.crossProduct(topLeft, bottomRight, bottomLeft);
                    long vp1p2p4 = activity.cropImageView.crossProduct(topLeft, bottomRight, topRight);


                    // Same side test against the bottomLeft–topRight diagonal, here passing
                    // topLeft as raw coordinates.
                    long vp3p4p1 = activity.cropImageView.crossProductAt(bottomLeft, topRight, topLeft.x, topLeft.y);
                    long vp3p4p2 = activity.cropImageView.crossProduct(bottomLeft, topRight, bottomRight);

                    // the crop area is usable only if both diagonals cross each other
                    if (vp1p2p3 * vp1p2p4 < 0 && vp3p4p1 * vp3p4p2 < 0) {
                        error = false;
                    } else {
                        error = true;
                    }
                }else
                    error = true;


                // Stays null if cropping throws, which skips the file write below.
                Bitmap cropped = null;
                if (!error) {
                    try {
                        cropped = activity.cropImageView.getCroppedImage();

                    } catch (IllegalArgumentException e) {
                        LogFiles.logMessage("(CropImage_Activity) error crop image", e);
                        activity.defaultSettings._deleteFile(AtraxKT.capturedPhotoPath);

                        activity.finish();
                    }


                    if ( cropped != null ){
                        try (
                                FileOutputStream fileOutputStream = new FileOutputStream(AtraxKT.capturedPhotoPath))
                        {
                            Bitmap transformedRotatedImage = cropped;
                            // Quality 100 asks for the highest JPEG quality; the output replaces
                            // the photo at its original path.
                            transformedRotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        } catch (IOException e) {
                            LogFiles.logMessage("(CropImage_Activity) cannot save cropped image", e);
                            activity.defaultSettings._deleteFile(AtraxKT.capturedPhotoPath);
                            activity.finish();
                        }
                        // Hands the rewritten path to the media scan helper, then reports success
                        // with the activity's own intent.
                        CameraHelper.scanMediaFile(activity, AtraxKT.capturedPhotoPath);
                        activity.setResult(Activity.RESULT_OK, activity.getIntent());
                    }
                }else{
                    // No exception exists here, so the log call gets null.
                    LogFiles.logMessage("(CropImage_Activity) cannot crop correctly", null);
                }
                activity.finish();
            }


        }
    }
}
