/*
 * On any broadcast, asks the GPS provider to delete its aiding data and then to force XTRA and
 * time injection, logging each command's boolean result. If any of these calls throws, the
 * background service is restarted instead, stopping it first when the application holds one.
 */
package de.braranex.wiatrack.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import de.braranex.wiatrack.WiatrackApplication;

public class ReloadAGPSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WiatrackApplication app = (WiatrackApplication) context.getApplicationContext();
	
		resetAGPSData(app);
	}

	private void restartService(WiatrackApplication app) {
		app.writeToLog("KeepAliveReceiver: restart service");
		if (app.getBackgroundService() != null) {
			app.writeToLog("KeepAliveReceiver: stopping service...");
			app.stopService();
		}
		app.writeToLog("KeepAliveReceiver: starting service again...");
		app.startService();
		app.writeToLog("KeepAliveReceiver: the service has been restarted");
	}

	private void resetAGPSData(WiatrackApplication app) {
		app.writeToLog("KeepAliveReceiver: starting to reset A-GPS data...");
		try {
			LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			// A false result is only logged; the remaining commands are still sent.
			boolean result = manager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
			app.writeToLog("KeepAliveReceiver: delete_aiding_data sent. Success = " + result);
	
			// The same empty Bundle is passed to both injection commands.
			Bundle bundle = new Bundle();
			result = manager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
			app.writeToLog("KeepAliveReceiver: force_xtra_injection sent. Success = " + result);
	
			result = manager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", bundle);
			app.writeToLog("KeepAliveReceiver: force_time_injection sent. Success = " + result);

			app.writeToLog("KeepAliveReceiver: A-GPS data resetted.");
		} catch (Exception e) {
			app.writeToLog("KeepAliveReceiver: exception on reset A-GPS data:" + e);
			app.writeToLog(e.getMessage());
			app.writeToLog(java.util.Arrays.toString(e.getStackTrace()));
			restartService(app);
		}
	}
}
