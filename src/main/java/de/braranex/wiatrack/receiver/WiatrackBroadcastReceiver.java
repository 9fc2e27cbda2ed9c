/*
 * Handles the app's control broadcasts: start, pause and stop of the background service, and
 * saving a location either at once or after a fresh fix. The action is matched against names from
 * WiatrackApplication.getAction. Intent extras become string parameters attached to the saved
 * location, which is handed to the application's Protocol only when one exists.
 */
package de.braranex.wiatrack.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.util.location.RecentLocationFetcher;
import de.braranex.wiatrack.util.location.RecentLocationListener;

import java.util.Hashtable;

public class WiatrackBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		WiatrackApplication app = (WiatrackApplication) context.getApplicationContext();
		
		String password = app.getPassword();
		// A non-empty password makes the start, pause and stop branches close the notification
		// drawer first; unmatched actions do nothing.
		boolean passwordSet = password != null && password.length() > 0;
		
		if (app.getAction(WiatrackApplication.ACTION_NAME_START).equals(action)) {
			app.writeToLog("Start intent received.");
			
			// requestStartOrStopService is reached only while no service reference is held.
			if (app.getBackgroundService() != null) {
				app.writeToLog("No need to start service. It is already started.");
				return;
			}
			
			app.writeToLog("Starting service from intent...");
			
			if (passwordSet) {
				closeNotificationDrawer(context);
			}
			
			app.requestStartOrStopService();
			
		} else if (app.getAction(WiatrackApplication.ACTION_NAME_PAUSE).equals(action)) {
			app.writeToLog("Pause intent received. Pausing service...");
			
			if (passwordSet) {
				closeNotificationDrawer(context);
			}
			
			app.pauseService();
			
		} else if (app.getAction(WiatrackApplication.ACTION_NAME_STOP).equals(action)) {
			app.writeToLog("Stop intent received.");
			app.writeToLog("Stopping service from intent...");
			
			if (passwordSet) {
				closeNotificationDrawer(context);
			}
			
			app.stopService();
			
		} else if (app.getAction(WiatrackApplication.ACTION_NAME_SAVE_LOCATION).equals(action)) {
			app.writeToLog("Save location intent received. Saving actual location...");
			
			Hashtable<String, LocationParameter> parameters = fetchParameters(intent);
			saveLocation(app, parameters, false);
			
		} else if (app.getAction(WiatrackApplication.ACTION_NAME_SAVE_LOCATION_IMMEDIATELY).equals(action)) {
			app.writeToLog("Save location immediately intent received. Saving actual location...");
			
			Hashtable<String, LocationParameter> parameters = fetchParameters(intent);
			saveLocation(app, parameters, true);
		}
	}

	/**
	 * ACTION_CLOSE_SYSTEM_DIALOGS collapses the status bar panel and other system dialogs.
	 */
	private void closeNotificationDrawer(Context context) {
		Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.sendBroadcast(it);
	}

	/**
	 * Fetches the parameter contained inside the received Intent.
	 * 
	 * @param intent
	 * @return parameters
	 */
	private Hashtable<String, LocationParameter> fetchParameters(Intent intent) {
		Bundle bundle = intent.getExtras();
		
		// Null is returned both for no extras and for an empty bundle, since the table is made on
		// the first key. Each value is stored as TYPE_STRING via String.valueOf, so an int extra 5
		// becomes "5" and a null extra "null".
		Hashtable<String, LocationParameter> parameters = null;
		if (bundle == null) {
			return parameters;
		}
		for (String key : bundle.keySet()) {
			if (parameters == null) {
				parameters = new Hashtable<String, LocationParameter>();
			}
			LocationParameter parameter = new LocationParameter(key, LocationParameter.TYPE_STRING, String.valueOf(bundle.get(key)));
			parameters.put(key, parameter);
		}
		
		return parameters;
	}

	private void saveLocation(final WiatrackApplication app, final Hashtable<String, LocationParameter> parameters, boolean immediately) {
		if (immediately) {
			Protocol protocol = app.getProtocol();
	
			// The location and listener parameters come from the service, so without it or a
			// protocol the request is dropped.
			if ((protocol == null) || (app.getBackgroundService() == null)) {
				return;
			}
			
			// This is the service's own object, so the time stamp and parameters below change it
			// in place.
			WiaTrackerLocation actualLocation = app.getBackgroundService().recentLocation;

			if (actualLocation == null) {
				// With no fix yet, an empty GPS-provider location is used so a record is still
				// saved.
				actualLocation = new WiaTrackerLocation(new Location(LocationManager.GPS_PROVIDER), (byte) 0);
			}
			
			actualLocation.setTime(System.currentTimeMillis());
			Hashtable<String, LocationParameter> parametersToAdd = app.getBackgroundService().getLocationListener().getCurrentParameters(actualLocation, actualLocation);
			if (parametersToAdd != null) {
				actualLocation.addAllParameters(parametersToAdd);
			}
			// Intent parameters are added after the listener's, on the same location.
			if (parameters != null) {
				actualLocation.addAllParameters(parameters);
			}
			
			protocol.saveLocation(actualLocation);
		} else {
			// The protocol is looked up only in the callback, so if none exists by then the
			// location is dropped; intent parameters go through setParameters instead of being
			// merged with listener parameters.
			RecentLocationFetcher locationFetcher = new RecentLocationFetcher(app);
			locationFetcher.setRecentLocationListener(new RecentLocationListener() {
				
				@Override
				public void recentLocationFetched(WiaTrackerLocation location) {
					// The last recent location has been fetched
					
					Protocol protocol = app.getProtocol();

					if (protocol != null) {
						if (parameters != null) {
							location.setParameters(parameters);
						}
						protocol.saveLocation(location);
					}
				}
			});
			locationFetcher.startLocationFetch();
		}
	}
}
