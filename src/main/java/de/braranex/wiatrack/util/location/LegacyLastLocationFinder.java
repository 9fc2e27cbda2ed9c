package de.braranex.wiatrack.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Requests the fresh fix with a plain listener on the best enabled provider, which removes
 * itself after the first fix.
 */
public class LegacyLastLocationFinder extends LastLocationFinder {

	public LegacyLastLocationFinder(Context context) {
		super(context);
	}

	@Override
	protected void requestSingleUpdate() {
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider == null) {
			return;
		}
		// The main looper delivers the fix, since the caller may be a thread without a looper.
		locationManager.requestLocationUpdates(provider, 0, 0, new LocationListener() {
			public void onLocationChanged(Location location) {
				locationManager.removeUpdates(this);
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
