/*
 * Tracks the binding to the foreground service: on connect it unwraps the local binder into the
 * shared AtraxKT.foregroundService and marks the activity bound, and on disconnect it clears both.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public final class MainServiceConnection implements ServiceConnection {
	public final Main_Activity activity;
	
	public MainServiceConnection(Main_Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// The cast expects a Foreground_Service.LocalBinder; any other binder type throws
		// ClassCastException.
		AtraxKT.foregroundService = ((Foreground_Service.LocalBinder) service).getService();
		activity.serviceBound = true;
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		AtraxKT.foregroundService = null;
		activity.serviceBound = false;
	}
}
