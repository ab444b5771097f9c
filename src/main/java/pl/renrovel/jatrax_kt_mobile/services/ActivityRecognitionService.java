/*
 * Receives activity recognition results delivered as intents and stores the type of the first
 * listed probable activity in the static activityType, which starts as STILL each time the service
 * is created. Before that it works out a timestamp that falls back to the server-synchronized
 * clock when the device clock drifts too far.
 */
package pl.renrovel.jatrax_kt_mobile.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import app.ui.ActivityTypeNames;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class ActivityRecognitionService extends IntentService {
	
	public ActivityRecognitionService() {
		super("DetectedActivitiesIS");
	}
	
	/**
	 * Shared across the process; if a result lists no activities, the previous value stays.
	 */
	public static int activityType;
	
	@Override
	public final void onCreate() {

		activityType = DetectedActivity.STILL;
		
        super.onCreate();
    }

	@Override
	public final void onHandleIntent(Intent intent) {
		if (!ActivityRecognitionResult.hasResult(intent)) return;
		
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result == null) return;

        // Prefer the synchronized clock when the device clock is off by more than five minutes
        long timestamp = System.currentTimeMillis();
        if (AtraxKT.serverTimeMillis != 0L) {
        	long elapsedSinceSync = SystemClock.elapsedRealtime() - AtraxKT.serverTimeElapsedRealtime;
        	long syncedNow = AtraxKT.serverTimeMillis + elapsedSinceSync;
        	// Seconds are truncated before comparing, so a drift of 300.9 s gives 300 and keeps
        	// device time, while 301 s switches to the synced time.
        	if (Math.abs((timestamp - syncedNow) / 1000L) > 300L) {
        		timestamp = syncedNow;
        	}
        }
        DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", timestamp).toString();
        
        //Получить сведения о вероятных видах активности
        DetectedActivity mostProbableActivity = null;
        for (DetectedActivity detectedActivity : result.getProbableActivities()) {
        	// Only the first entry sets activityType; later entries never overwrite it.
        	if (mostProbableActivity == null) {
        		mostProbableActivity = detectedActivity;
        		activityType = mostProbableActivity.getType();
        	}
        	ActivityTypeNames.getName(detectedActivity.getType());
        	detectedActivity.getConfidence();
        }
        
	}
}
