/*
 * Abstract wrapper around a target that exposes notification, dialog, permission and context
 * operations, with a factory that chooses a concrete subclass for an Activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

public abstract class PlatformNotifier<T> {
	public PlatformNotifier(T target) {
		this.target = target;
	}
	
	/**
	 * Public and non-final, so the target can be replaced after construction.
	 */
	public T target;
	
	public abstract void showNotification(int id, String... values);
	
	public abstract void showDialog(String title, String message, String buttonText, int type, int positiveButtonTag, String... buttonNames);
	
	public abstract boolean hasPermission(String permission);
	
	public abstract Context getContext();
	
	/**
	 * From API 23 (M), an AppCompatActivity gets SupportPlatformNotifier and anything else
	 * LegacyPlatformNotifier with 0. Below M it always gets LegacyPlatformNotifier with 1.
	 */
	public static PlatformNotifier<? extends Activity> create(Activity activity) {
		// SDK_INT is the device's API level, so the subclass is chosen at runtime, not at build
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (activity  instanceof AppCompatActivity)
				return new SupportPlatformNotifier((AppCompatActivity) activity, 0);
			else
				return new LegacyPlatformNotifier(activity, 0);
		} else
			return new LegacyPlatformNotifier(activity, 1);
	}
}
