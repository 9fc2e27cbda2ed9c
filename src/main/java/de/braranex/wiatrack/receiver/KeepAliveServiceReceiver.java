/*
 * Starts the tracking service only when it is reported as not running, and leaves a running
 * service untouched, logging each step through the application.
 */
package de.braranex.wiatrack.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.service.BackgroundService;

public class KeepAliveServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WiatrackApplication app = (WiatrackApplication) context.getApplicationContext();
		
		app.writeToLog("KeepAliveServiceReceiver: onReceive()");
		
		WiatrackApplication.getWiatrack().getBackgroundService();
		// The check goes by the service's full name through BackgroundService.isServiceRunning,
		// not by the reference that getBackgroundService returns, whose result on the line above
		// is unused.
		if (!BackgroundService.isServiceRunning(context, WiatrackApplication.getWiatrack().getServiceFullName())) {
			app.writeToLog("KeepAliveServiceReceiver: service was unexpectedly stopped");
			app.writeToLog("KeepAliveServiceReceiver: starting service again...");
			app.startService();
			app.writeToLog("KeepAliveServiceReceiver: the service has been started");
		}
	}

}
