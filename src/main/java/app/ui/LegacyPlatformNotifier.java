package app.ui;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import pub.devrel.easypermissions.RationaleDialogFragment;

/**
 * PlatformNotifier for a plain Activity host (the permissions library's Activity and low-API
 * helpers). mode 0: API 23 and later, permissions are requested through ActivityCompat and the
 * rationale is a framework dialog fragment. mode 1: below API 23, where permissions are granted at
 * install time, so nothing is ever requested or explained.
 */
public final class LegacyPlatformNotifier<T extends Activity> extends PlatformNotifier<T> {
	public final int mode;

	public LegacyPlatformNotifier(T host, int mode) {
		super(host);
		this.mode = mode;
	}

	@Override
	public void showNotification(int requestCode, String... permissions) {
		if (mode == 1) {
			throw new IllegalStateException("Permissions are not requested below API 23");
		}
		ActivityCompat.requestPermissions(target, permissions, requestCode);
	}

	@Override
	public void showDialog(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... permissions) {
		if (mode == 1) {
			throw new IllegalStateException("No rationale is shown below API 23");
		}
		android.app.FragmentManager fragmentManager = target.getFragmentManager();
		if (fragmentManager.findFragmentByTag(RationaleDialogFragment.TAG) instanceof RationaleDialogFragment) {
			return;
		}
		RationaleDialogFragment.newInstance(positiveButton, negativeButton, rationale, theme, requestCode, permissions)
				.showAllowingStateLoss(fragmentManager, RationaleDialogFragment.TAG);
	}

	@Override
	public boolean hasPermission(String permission) {
		return mode != 1 && ActivityCompat.shouldShowRequestPermissionRationale(target, permission);
	}

	@Override
	public Context getContext() {
		return target;
	}
}
