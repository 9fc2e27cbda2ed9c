/*
 * Restarts the tracking service on any broadcast, whatever its action. The service is stopped
 * first if the application holds one, then started again, with each step logged.
 */
package de.braranex.wiatrack.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.braranex.wiatrack.WiatrackApplication;

public class KeepAliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WiatrackApplication app = (WiatrackApplication) context.getApplicationContext();
	
		restartService(app);
	}

	private void restartService(WiatrackApplication app) {
		app.writeToLog("KeepAliveReceiver: restart service");
		// With no service reference held, the stop is skipped and the service is only started.
		if (app.getBackgroundService() != null) {
			app.writeToLog("KeepAliveReceiver: stopping service...");
			app.stopService();
		}
		app.writeToLog("KeepAliveReceiver: starting service again...");
		app.startService();
		app.writeToLog("KeepAliveReceiver: the service has been restarted");
	}
}
