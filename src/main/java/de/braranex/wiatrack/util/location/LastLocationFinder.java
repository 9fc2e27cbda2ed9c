package de.braranex.wiatrack.util.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

/**
 * Finds the best location that the location providers already know, without waiting for a fix.
 */
public abstract class LastLocationFinder {

	protected Context context;

	protected LocationManager locationManager;

	/**
	 * Criteria for the fresh fix that is requested when the known locations are not good enough.
	 */
	protected Criteria criteria;

	public LastLocationFinder(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
	}

	/**
	 * Among the last known locations of all providers, returns the most accurate one taken at or
	 * after minTime (ms since the epoch); when none is that recent, the most recent one. Returns
	 * null when no provider knows a location.<br/>
	 * When the result is missing, older than minTime, or less accurate than minDistance metres
	 * (0 means no limit), one fresh fix is requested so that a later call finds a better location.
	 */
	public Location getLastBestLocation(int minDistance, long minTime) {
		Location mostAccurate = null;
		Location mostRecent = null;

		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location == null) {
				continue;
			}
			if (location.getTime() >= minTime && (mostAccurate == null
					|| getAccuracy(location) < getAccuracy(mostAccurate))) {
				mostAccurate = location;
			}
			if (mostRecent == null || location.getTime() > mostRecent.getTime()) {
				mostRecent = location;
			}
		}

		Location best = mostAccurate != null ? mostAccurate : mostRecent;
		if (best == null || best.getTime() < minTime
				|| (minDistance > 0 && getAccuracy(best) > minDistance)) {
			requestSingleUpdate();
		}
		return best;
	}

	/**
	 * A location without accuracy counts as the least accurate.
	 */
	private static float getAccuracy(Location location) {
		return location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
	}

	/**
	 * Requests one fix matching {@link #criteria}; the listener stops after it. The fix is not
	 * returned, it updates the providers' last known locations.
	 */
	protected abstract void requestSingleUpdate();
}
