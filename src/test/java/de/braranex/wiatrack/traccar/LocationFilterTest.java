package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.OnLocationFilteredListener;
import de.braranex.wiatrack.service.WiatrackLocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Fix filtering and saving: GPS fixes reach the app's location listener through the
 * location manager; the test records which of them the listener passes on as save-worthy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class LocationFilterTest {

	private static final long T0 = 1700000000000L;

	private final WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
	private final List<Long> savedSeconds = new ArrayList<>();
	private long lastSavedTime;
	private WiatrackLocationListener listener;

	@After
	public void stopListener() {
		listener.stop();
	}

	@Test
	public void dropsInaccurateNearTooFastPoorAndJumpingFixes() {
		start(app.getLocationListener());
		send(fix(0, 0, 10, 90));
		Location inaccurate = fix(10, 200, 10, 90);
		inaccurate.setAccuracy(50);                  // worse than MaxAccuracy 35 m
		send(inaccurate);
		send(fix(20, 10, 10, 180));                  // within 35 m of the saved fix
		send(fix(21, 2000, 10, 90));                 // 1990 m in 1 s: faster than MaxSpeed 300 km/h
		Location poor = fix(60, 300, 10, 90);
		poor.getExtras().putInt("satellites", 2);    // fewer than MinSatellites 4
		send(poor);
		send(fix(80, 400, 100, 90));                 // reports 100 m/s
		send(fix(100, 500, 0, 90));                  // valid: saved (500 m from the saved fix)
		send(fix(101, 560, 0, 90));                  // standing, yet 60 m off within 1 s: a jump
		send(fix(120, 700, 0, 90));                  // valid: saved
		send(fix(121.9, 850, 10, 90));               // 150 m in 1.9 s (284 km/h): saved
		assertEquals(List.of(0L, 100L, 120L, 121L), savedSeconds);
	}

	@Test
	public void savesByTimeDistanceAndBearing() throws Exception {
		app.getPreferences().edit().putString("MeasureEverySeconds", "1").putString("MeasureEveryMeters", "1000").commit();
		// the listener reads the MeasureEvery settings when the app makes it, at its start
		start(app.createLocationListener());
		send(fix(0, 0, 10, 90));
		send(fix(10, 100, 10, 90));                  // valid, but no reason to save it
		Thread.sleep(1100);
		send(fix(20, 200, 10, 90));                  // 1.1 s after the last saved one
		send(fix(30, 250, 10, 135));                 // turned by 45 degrees
		send(fix(60, 1300, 10, 135));                // 1050 m from the last saved one
		assertEquals(List.of(0L, 20L, 30L, 60L), savedSeconds);

		app.getPreferences().edit().putBoolean("ReplaceTime", true).commit();
		long before = System.currentTimeMillis();
		send(fix(90, 2400, 10, 135));
		assertEquals(5, savedSeconds.size());
		assertTrue(lastSavedTime >= before && lastSavedTime <= System.currentTimeMillis());
	}

	private void start(WiatrackLocationListener theListener) {
		listener = theListener;
		listener.addOnLocationFilteredListener(new OnLocationFilteredListener() {
			@Override
			public void onLocationFiltered(WiaTrackerLocation location) {
				savedSeconds.add((location.getTime() - T0) / 1000);
				lastSavedTime = location.getTime();
			}
		});
		listener.start();
	}

	/** A good GPS fix the given seconds after T0, the given meters east of a start point. */
	private static Location fix(double seconds, double metersEast, float speed, float bearing) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setTime(T0 + (long) (seconds * 1000));
		location.setElapsedRealtimeNanos((long) (seconds * 1000000000L));
		location.setLatitude(52.5);
		location.setLongitude(13.4 + metersEast / (111320 * Math.cos(Math.toRadians(52.5))));
		location.setAccuracy(5);
		location.setSpeed(speed);
		location.setBearing(bearing);
		Bundle extras = new Bundle();
		extras.putInt("satellites", 8);
		location.setExtras(extras);
		return location;
	}

	private void send(Location location) {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}
}
