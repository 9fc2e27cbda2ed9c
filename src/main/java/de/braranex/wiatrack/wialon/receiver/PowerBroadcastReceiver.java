/*
 * Starts or stops the application's background service in response to power and dock broadcasts.
 * Each branch first checks whether the application currently holds a service, then reads a
 * per-event boolean preference that defaults to false and asks AutostartTimeValidator whether the
 * current time is allowed. Only when both hold does it call startService or stopService on the
 * application. Connecting power or docking into a car or desk dock can only start the service, and
 * disconnecting power or undocking can only stop it. Any other action is ignored.
 */
package de.braranex.wiatrack.wialon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.util.AutostartTimeValidator;

public class PowerBroadcastReceiver extends BroadcastReceiver {
	
	private static final String TAG = "PowerBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		WiatrackApplication application = (WiatrackApplication) context.getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		if(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
			Log.d(TAG, "Power connected");

			// A start is only considered when no service is held, so a repeated connect broadcast
			// does not start a second one.
			if(application.getBackgroundService() == null) {
				boolean autostartOnPowerConnect = preferences.getBoolean("StartOnPowerConnected", false);
				boolean validTime = AutostartTimeValidator.isValid(preferences, System.currentTimeMillis());
				
				if(autostartOnPowerConnect && validTime) {
					Log.d(TAG, "Autostart on power connect set. Starting service...");
					application.startService();
				}
			} else {
				Log.d(TAG, "Don't need to start service again since it is already started.");
			}
			
		} else if(Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
			Log.d(TAG, "Power disconnected");
			// A stop is only considered while a service is held, so a disconnect with nothing
			// running only logs.
			if(application.getBackgroundService() != null) {
				boolean autostopOnPowerDisconnect = preferences.getBoolean("StopOnPowerDisconnected", false);
				boolean validTime = AutostartTimeValidator.isValid(preferences, System.currentTimeMillis());
				
				if(autostopOnPowerDisconnect && validTime) {
					Log.d(TAG, "Autostop on power disconnect set. Stopping service...");
					application.stopService();
				}
			} else {
				Log.d(TAG, "Don't need to stop service since it is not started.");
			}
			
		} else if (Intent.ACTION_DOCK_EVENT.equals(intent.getAction())) {
			Log.d(TAG, "Dock event...");
			// A dock broadcast without a state extra defaults to undocked, so it takes the stop
			// path below.
			int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
			// Any dock state other than car, desk or undocked skips both branches and is only
			// logged.
			if(dockState == Intent.EXTRA_DOCK_STATE_CAR || dockState == Intent.EXTRA_DOCK_STATE_DESK) {
				if(application.getBackgroundService() == null) {
					boolean autostartOnDockingConnect = preferences.getBoolean("StartOnDockConnected", false);
					boolean validTime = AutostartTimeValidator.isValid(preferences, System.currentTimeMillis());
					
					if(autostartOnDockingConnect && validTime) {
						Log.d(TAG, "Autostart on dock connect set. Starting service...");
						application.startService();
					}
				} else {
					Log.d(TAG, "Don't need to start service again since it is already started.");
				}
				
			} else if(dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
				if(application.getBackgroundService() != null) {
					boolean autostopOnDockingDisconnect = preferences.getBoolean("StopOnDockDisconnected", false);
					boolean validTime = AutostartTimeValidator.isValid(preferences, System.currentTimeMillis());
					
					if(autostopOnDockingDisconnect && validTime) {
						Log.d(TAG, "Autostop on dock disconnect set. Stopping service...");
						application.stopService();
					}
					
				} else {
					Log.d(TAG, "Don't need to stop service since it is not started.");
				}
			}
			
			Log.d(TAG, "Dock state:" + dockState);
		}
	}
}
