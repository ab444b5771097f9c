/*
 * Handles a tap in a popup list of image actions. The listener is built with everything either
 * action needs. Any tap closes the dialog first. The tapped item's key then either opens the crop
 * screen for a result or hands off to the camera helper.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import java.io.File;

import pl.renrovel.jatrax_kt_mobile.activities.CropImage_Activity;

public final class PopupItemClickListener implements AdapterView.OnItemClickListener {
   public final CameraHelper owner;

   public final DialogHelper permissionHelper;

   public final Activity activity;

   public final String filePath;

   public final Fragment fragment;

   public final File file;

   public final ResolveInfo resolveInfo;

   public PopupItemClickListener(
           CameraHelper owner,
           DialogHelper permissionHelper,
           Activity activity,
           String filePath,
           Fragment fragment,
           File file,
           ResolveInfo resolveInfo
   ) {
      super();

      this.owner = owner;

      this.permissionHelper = permissionHelper;

      this.activity = activity;
      this.filePath = filePath;
      this.fragment = fragment;
      this.file = file;
      this.resolveInfo = resolveInfo;
   }

   @Override
   public void onItemClick(AdapterView adapterView, View view, int itemIndex, long id) {
      CameraHelper owner = this.owner;
      DialogHelper permissionHelper = this.permissionHelper;
      Activity activity = this.activity;
      String filePath = this.filePath;
      Fragment fragment = this.fragment;
      File file = this.file;
      ResolveInfo resolveInfo = this.resolveInfo;
      permissionHelper.dismiss();
      // The adapter must be an ItemListAdapter, or this cast throws; the item at the tapped
      // position supplies the key that picks the action.
      String value = ((ItemListAdapter) adapterView.getAdapter()).items.get(itemIndex).key;
      switch (value) {
         case "1":
            // edit the image
            Intent intent = new Intent(activity, CropImage_Activity.class);
            // Class.toString gives "class " followed by the full class name, and that string is
            // what the extra carries.
            intent.putExtra("me_calledID", activity.getClass().toString());
            // Starting from the fragment routes the result to the fragment rather than the
            // activity; request code 1 is used either way.
            if (fragment != null) {
               fragment.startActivityForResult(intent, 1);
            } else {
               activity.startActivityForResult(intent, 1);
            }
            break;
         // Default sits above case "0", so any key other than "1" also falls through to camera
         // capture.
         default:
         case "0":
            owner.startCameraCapture(activity, filePath, fragment, file, resolveInfo, 0);
            break;
      }
   }

}
