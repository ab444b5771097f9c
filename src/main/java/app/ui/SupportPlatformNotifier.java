/*
 * Each override forwards to an AndroidX activity or fragment call on target, the AppCompatActivity
 * handed to the super constructor.
 */
package app.ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import pub.devrel.easypermissions.RationaleDialogFragmentCompat;

/**
 * PlatformNotifier for an AppCompatActivity host (the permissions library's AppCompatActivity
 * helper): requests permissions through ActivityCompat and shows the rationale as a support
 * dialog fragment. mode is the variant PlatformNotifier.create passes; it always passes 0.
 */
public final class SupportPlatformNotifier extends PlatformNotifier<AppCompatActivity> {
	public final int mode;

	public SupportPlatformNotifier(AppCompatActivity host, int mode) {
		super(host);
		this.mode = mode;
	}

	/** Requests the permissions with the given request code. */
	@Override
	public void showNotification(int requestCode, String... permissions) {
		// The result comes back through the activity's onRequestPermissionsResult with the same
		// requestCode.
		ActivityCompat.requestPermissions(target, permissions, requestCode);
	}

	/** Shows the rationale dialog, unless one is already shown. */
	@Override
	public void showDialog(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... permissions) {
		FragmentManager fragmentManager = target.getSupportFragmentManager();
		// Looking up the dialog by its tag keeps repeated calls from stacking several rationale
		// dialogs.
		Fragment shown = fragmentManager.findFragmentByTag(RationaleDialogFragmentCompat.TAG);
		if (shown instanceof RationaleDialogFragmentCompat) {
			return;
		}
		// showAllowingStateLoss avoids the exception a plain show throws after the activity has
		// saved its state.
		RationaleDialogFragmentCompat.newInstance(rationale, positiveButton, negativeButton, theme, requestCode, permissions)
				.showAllowingStateLoss(fragmentManager, RationaleDialogFragmentCompat.TAG);
	}

	/** Whether a rationale should be shown before asking for the permission. */
	@Override
	public boolean hasPermission(String permission) {
		// Android returns true only after an earlier denial without "don't ask again"; it is false
		// before the first request and after a permanent denial.
		return ActivityCompat.shouldShowRequestPermissionRationale(target, permission);
	}

	@Override
	public Context getContext() {
		return target;
	}
}
