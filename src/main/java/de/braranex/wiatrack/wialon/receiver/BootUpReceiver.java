package de.braranex.wiatrack.wialon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.util.AutostartTimeValidator;

public abstract class BootUpReceiver extends BroadcastReceiver {
	public final static String TAG = "Wiatrack";

	int interval = 1000 * 10; // 10 seconds
	protected abstract Class<?> getBackgroundServiceClass();

	boolean bootCompleted = false;

	
	private static final long TIMEOUT = 5 * 60 * 1000L; // 5 min
	@Override
	public void onReceive(final Context context, Intent intent) {
		final long start = System.currentTimeMillis();
		
		Log.d(TAG, "onReceive getAction():" + intent.getAction());
		Log.d(TAG, "onReceive after toast");

		// Only the boot broadcast does anything here. Other actions are just logged.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			bootCompleted = true;
			// The wait runs on a thread of its own, so the receiver returns at once.
			new Thread() {
				@Override
				public void run() {
					long time = System.currentTimeMillis();
					// wait until external storage is writable or the timeout has passed
					while (time - start < TIMEOUT) {
						// Each pass sleeps 5 s before it checks, so boot handling waits at least 5 s
						// even if storage is already writable. With the 5 min TIMEOUT this makes at
						// most about 60 checks.
						try {
							Thread.sleep(5000);
							if (hasStorage(true))
								break;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						time = System.currentTimeMillis();
					}
					WiatrackApplication application = (WiatrackApplication) context.getApplicationContext();
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
					boolean startOnBoot = preferences.getBoolean("Autostart", false);
					boolean validTime = AutostartTimeValidator.isValid(preferences, time);
 
					// The service is started even if storage never became writable, as long as
					// Autostart is set and the time is accepted.
					if(startOnBoot && validTime) {
						application.startService();
					}

					Log.d(TAG, "boot completed");
				}
			}.start();
		}
	}

	/**
	 * Checks for existence of external storage and, if requested, that we have write access
	 *
	 * @return true if it's available, false otherwise
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}

		return false;
	}
}
