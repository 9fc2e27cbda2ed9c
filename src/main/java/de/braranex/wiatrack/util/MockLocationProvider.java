package de.braranex.wiatrack.util;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.List;

/**
 * Replays NMEA sentences, one per line, as fixes of a test provider that the caller has added and
 * enabled. Each fix carries the current time, and the fixes follow each other after a pause.
 */
public class MockLocationProvider extends Thread {

	private static final long PAUSE_BETWEEN_FIXES = 1000;

	/**
	 * Accuracy in metres for fixes whose sentence gives none.
	 */
	private static final float DEFAULT_ACCURACY = 5;

	private LocationManager mLocationManager;

	private String mProviderName;

	private List<String> mData;

	public MockLocationProvider(LocationManager locationManager, String providerName, List<String> data) {
		mLocationManager = locationManager;
		mProviderName = providerName;
		mData = data;
	}

	@Override
	public void run() {
		WiatrackLog.writeToLog("MockLocationProvider: replaying " + mData.size() + " lines");
		for (String line : mData) {
			Location location;
			try {
				location = NMEAMessageParsingUtil.parseLocationFromNmeaString(line.trim());
			} catch (RuntimeException e) {
				location = null;
			}
			if (location == null) {
				WiatrackLog.writeToLog("MockLocationProvider: skipping line " + line);
				continue;
			}
			location.setProvider(mProviderName);
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			if (!location.hasAccuracy()) {
				location.setAccuracy(DEFAULT_ACCURACY);
			}
			mLocationManager.setTestProviderLocation(mProviderName, location);

			try {
				Thread.sleep(PAUSE_BETWEEN_FIXES);
			} catch (InterruptedException e) {
				return;
			}
		}
		WiatrackLog.writeToLog("MockLocationProvider: all lines replayed");
	}
}
