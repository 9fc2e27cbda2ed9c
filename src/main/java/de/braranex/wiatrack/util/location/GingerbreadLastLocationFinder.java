package de.braranex.wiatrack.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Requests the fresh fix with LocationManager.requestSingleUpdate (API level 9).
 */
public class GingerbreadLastLocationFinder extends LastLocationFinder {

	public GingerbreadLastLocationFinder(Context context) {
		super(context);
	}

	@Override
	protected void requestSingleUpdate() {
		if (locationManager.getBestProvider(criteria, true) == null) {
			return;
		}
		// The main looper delivers the fix, since the caller may be a thread without a looper.
		locationManager.requestSingleUpdate(criteria, new LocationListener() {
			public void onLocationChanged(Location location) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		}, context.getMainLooper());
	}
}
