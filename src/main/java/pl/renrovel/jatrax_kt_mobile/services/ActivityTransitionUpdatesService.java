/*
 * Receives activity transition results as intents and shows one long toast per transition event,
 * made of the activity name followed by ENTER or EXIT. onHandleIntent runs on a worker thread, so
 * each toast is posted through a Handler created in onCreate, which is bound to the main thread's
 * looper. A timestamp is also derived, preferring the server-synchronized clock under the same
 * five-minute rule as the recognition service.
 */
package pl.renrovel.jatrax_kt_mobile.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import app.ui.ActivityTypeNames;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class ActivityTransitionUpdatesService extends IntentService {
	public Handler handler;

	public ActivityTransitionUpdatesService() {
		super("DetectedTransitionUpdatesIS");
	}
	
	@Override
	public final void onCreate()
	{
        super.onCreate();
        
        // Must be created in onCreate, not in onHandleIntent, because a Handler built with no
        // looper argument binds to the calling thread.
        handler = new Handler();
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		if (!ActivityTransitionResult.hasResult(intent)) return;
		
		ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
		if (result == null) return;
		
		// Prefer the synchronized clock when the device clock is off by more than five minutes
		long timestamp = System.currentTimeMillis();
		// When serverTimeMillis is zero the correction is skipped and device time is kept.
		if (AtraxKT.serverTimeMillis != 0L) {
			long elapsedSinceSync = SystemClock.elapsedRealtime() - AtraxKT.serverTimeElapsedRealtime;
			long syncedNow = AtraxKT.serverTimeMillis + elapsedSinceSync;
			if (Math.abs((timestamp - syncedNow) / 1000L) > 300L) {
				timestamp = syncedNow;
			}
		}
		DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", timestamp).toString();
		
		for (final ActivityTransitionEvent event : result.getTransitionEvents()) {
			String type = String.valueOf(ActivityTypeNames.getName(event.getActivityType()));
			String tr = "";
			switch (event.getTransitionType()) {
			case ActivityTransition.ACTIVITY_TRANSITION_ENTER: tr = "ENTER"; break;
			case ActivityTransition.ACTIVITY_TRANSITION_EXIT: tr = "EXIT"; break;
			// Unknown transition codes still produce a toast, carrying the raw number.
			default: tr = "unidentifiable_transition: " + event.getTransitionType(); break;
			} 
			final String message = type + ": " + tr;
			this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(ActivityTransitionUpdatesService.this, message, Toast.LENGTH_LONG).show();
                }
            });
		}
	}
}
