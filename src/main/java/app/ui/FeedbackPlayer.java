/*
 * Plays the SMS or e-mail alert through a one-stream SoundPool, either once or as a repeating
 * series run on a shared static Handler. playFeedback derives a gain from the system stream
 * volume. It then either clears every queued callback and plays once, or posts a self-rescheduling
 * Runnable whose delays come from FileTypes.delayPatterns. playSound may wake the screen and
 * vibrate, depending on the standby-driver settings in AtraxKT.serverConfig, before the sound
 * plays. The single lazily created instance stays silent until enabled is true.
 */
package app.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.SparseIntArray;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class FeedbackPlayer
{
	public final SoundPool soundPool;
	public final AudioManager audioManager;
	public final Context context;
	/**
	 * Key 0 holds the sms_in sample and key 1 the email sample; any other key reads as 0.
	 */
	public final SparseIntArray soundIds;
	/**
	 * Starts false, so playFeedback returns at once until something sets it.
	 */
	public boolean enabled;
	/**
	 * Runnable of the latest "several" sequence, kept so that a new sequence can remove its
	 * pending posts.
	 */
	public Runnable callbackToken;
	public static FeedbackPlayer instance;
	/**
	 * Built with the no-argument constructor, so callbacks run on the looper of the thread that
	 * first initialises this class.
	 */
	public static final Handler handler = new Handler();


	public FeedbackPlayer(final Context context)
	{
		this.context = context;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			final AudioAttributes audioAttrs = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.setUsage(AudioAttributes.USAGE_ALARM)
					.build();
			
			soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audioAttrs).build();
		}
		else
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		soundIds = new SparseIntArray();
		soundIds.put(0, soundPool.load(context, R.raw.sms_in, 1));
		soundIds.put(1, soundPool.load(context, R.raw.email, 1));
		soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
	}
	
	
	public static FeedbackPlayer getInstance(final Context context)
	{
		// There is no locking here: the first context passed is kept and later contexts are
		// ignored.
		if (instance == null)
			instance = new FeedbackPlayer(context);
		
		return instance;
	}
	
	
	// cancels any queued feedback callbacks
	public final void cancelPending()
	{
    	handler.removeCallbacksAndMessages(null);
	}
	
	
	// plays notification sound according to current settings
	public final void playFeedback(final int soundConstant, final String notificationMode, final int signalingCount, final int timeFrame)
	{
		if (!enabled || soundPool == null) return;
    	
   		final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
   		final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    	// Volume 5 of a maximum of 7 gives a gain of about 0.71, used for both channels; a zero
    	// maximum falls back to half gain.
    	final float gain = maxVolume != 0 ? (float) currentVolume / maxVolume : 0.5f;

    	if ("several".equals(notificationMode))
    	{
    		// remove any previously scheduled playback (messages with what = 1 are repeat-signaling callbacks)
    		if (handler.hasMessages(1))
    			handler.removeCallbacks(callbackToken);
    			
        	// Each sequence gets a fresh counter, so with signalingCount 2 the runnable plays on
        	// runs one to three and returns on the fourth, giving 1 + signalingCount plays.
        	final Message callback = Message.obtain(handler, callbackToken = new Runnable()
        	{
        		private int counter;
        		private final int repeatCount = signalingCount;
        		
        		@Override
				public void run()
        		{
        			if (counter >= 1 + repeatCount)
        			{
        				handler.removeCallbacksAndMessages(this);
        				return;
        			}
        			
        			counter++;
        			
        			playSound(soundConstant, gain);
        				
        			scheduleNext();
				}
        		
				// schedules subsequent callback
				private void scheduleNext()
				{
					// Any timeFrame of 9 or more uses pattern 8. A pattern of {5, 1} means 5
					// minutes, so 300000 ms.
					final int[] delay = timeFrame >= 9 ? FileTypes.delayPatterns[8] : FileTypes.delayPatterns[timeFrame];
					int multiplier = delay[0];
					int delayUnit = 60000;
					
			    	switch (delay[1])
			    	{
			    		case 0:
			    			delayUnit = 1000;
			    			break;
			    		case 1:
			    			delayUnit = 60000;
			    			break;
			    		case 2:
			    			delayUnit = 3600000;
			    			break;
			    		// An unknown unit code gives exactly one minute, because the multiplier
			    		// becomes 1 and the unit keeps its 60000 ms default.
			    		default:
			    			multiplier = 1;
			    	}
			    	
			    	final Message next = Message.obtain(handler, this);
			    	// Tagging each repost with what 1 lets hasMessages(1) in playFeedback see that
			    	// a sequence is still running.
			    	next.what = 1;
			    	handler.sendMessageDelayed(next, multiplier * delayUnit);
				}
        	});
        	callback.what = 1;
        	
        	handler.sendMessageDelayed(callback, 0);
    	}
    	else
    	{
    		// A single play also ends any repeating sequence that is running.
    		handler.removeCallbacksAndMessages(null);
    		playSound(soundConstant, gain);
    	}
	}
	

    // plays sound for SMS/EMAIL
	public final void playSound(final int soundConstant, final float gain)
	{
		// activate screen, if settings ask for that
    	if (AtraxKT.serverConfig.getStandbyDriver().backlightOnTriggerMode)
    	{
			final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (powerManager != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? !powerManager.isInteractive() : !powerManager.isScreenOn()))
			{
				// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and the
				// lock is released straight after.
				final PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, context.getApplicationContext().getPackageName() + ":notificationLock");
				lock.acquire(20000);
				lock.release();
			}
    	}
		
		// activate the vibrator, if settings ask for that
    	if (AtraxKT.serverConfig.getStandbyDriver().vibrateInSilentMode)
    	{
			// in normal ringer mode without Do Not Disturb only the sound is played
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
			{
				// On M and later, any interruption filter other than ALL counts as Do Not Disturb.
				boolean inDndMode = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					final NotificationManager notificationManager = (NotificationManager) AtraxKT.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
					if (notificationManager != null && notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL)
						inDndMode = true;
				}
				else
				{
					try
					{
						// If the zen_mode setting is missing, inDndMode stays false.
						if (Settings.Global.getInt(AtraxKT.appContext.getContentResolver(), "zen_mode") != 0)
							inDndMode = true;
					}
					catch (Settings.SettingNotFoundException e)
					{}
				}
				
				if (!inDndMode)
				{
					soundPool.play(soundIds.get(soundConstant), gain, gain, 1, 0, 1);
					return;
				}
			}
			
			// Reached in silent or vibrate ringer mode or under Do Not Disturb. The pattern
			// alternates off and on times, totals 2400 ms and does not repeat, and the sound below
			// still plays.
			final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null && vibrator.hasVibrator())
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					vibrator.vibrate(VibrationEffect.createWaveform(new long[] { 50, 50, 50, 50, 50, 50, 50, 550, 300, 300, 100, 200, 50, 50, 50, 50, 50, 50, 50, 250 }, -1));
				else
					vibrator.vibrate(new long[] { 50, 50, 50, 50, 50, 50, 50, 550, 300, 300, 100, 200, 50, 50, 50, 50, 50, 50, 50, 250 }, -1);
    	}
    	
		// Priority 1, no looping and normal playback rate.
		soundPool.play(soundIds.get(soundConstant), gain, gain, 1, 0, 1);
	}
}
