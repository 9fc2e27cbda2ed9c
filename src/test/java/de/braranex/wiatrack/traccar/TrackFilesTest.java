/*
 * Checks the files the app writes and removes. Three tests run tracking through the ServiceRuns
 * rule, feed fixes through the shadow LocationManager and then read the KML file or check the wake
 * lock. The fourth starts CacheCleanerService by hand through clean and checks which aged files it
 * deleted.
 */
package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import de.braranex.wiatrack.service.CacheCleanerService;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;
import stubs.StandInServer;

/**
 * Files on the device: the KML track of a tracking run and the cache cleaner that
 * removes old files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class TrackFilesTest {

	/**
	 * A JUnit rule, so it wraps every test in this class; the tests use it to start a
	 * StandInServer and to run and destroy the tracking service.
	 */
	@Rule
	public final ServiceRuns mServices = new ServiceRuns();
	private StandInServer mServer;

	@Test
	public void trackingWritesTheSavedFixesToAKmlFileClosedOnStop() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		mServer = mServices.standIn(app, "Traccar");
		app.getPreferences().edit().putBoolean("SaveTracksToFiles", true).commit();
		app.startService();
		ServiceController<TraccarBackgroundService> service = mServices.run(ServiceRuns.awaitStart(app, 5000));

		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		long time = System.currentTimeMillis();
		shadowOf(locationManager).simulateLocation(fix(50.1109, 8.6821, time));
		// 111 m further north ten seconds later.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		shadowOf(locationManager).simulateLocation(fix(50.1119, 8.6821, time + 10000));
		ShadowLooper.idleMainLooper();
		app.stopService();
		mServices.destroy(service);

		// The file name uses today's date with Locale.US, so the digits are ASCII; the expected
		// name for the first file of the day ends in _001.kml.
		String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		File track = new File(app.getExternalFilesDir(null), "wiatrack/Track_" + date + "_001.kml");
		String kml = new String(Files.readAllBytes(track.toPath()), StandardCharsets.UTF_8);
		// KML lists each point as longitude,latitude,altitude, separated by spaces, with a space
		// after the last point, so both fixes appear in order.
		assertTrue(kml, kml.contains("<coordinates>8.6821,50.1109,0.0 8.6821,50.1119,0.0 </coordinates>"));
		// A file that ends with the closing Document tag was closed properly when tracking
		// stopped.
		assertTrue(kml, kml.endsWith("</Document>"));
	}

	@Test
	public void trackFileThatCouldNotBeOpenedAtFirstStillStartsWithItsHeader() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		mServer = mServices.standIn(app, "Traccar");
		// TrackFilesDir is set to "tracks", so the track is expected in that folder under the
		// external files dir instead of in wiatrack.
		app.getPreferences().edit().putBoolean("SaveTracksToFiles", true).putString("TrackFilesDir", "tracks").commit();
		// A plain file where the track folder belongs: the track file cannot be opened yet.
		File folder = new File(app.getExternalFilesDir(null), "tracks");
		// createNewFile must succeed, which proves the folder did not already exist as a
		// directory.
		assertTrue(folder.createNewFile());
		app.startService();
		ServiceController<TraccarBackgroundService> service = mServices.run(ServiceRuns.awaitStart(app, 5000));

		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		long time = System.currentTimeMillis();
		shadowOf(locationManager).simulateLocation(fix(50.1109, 8.6821, time));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// Deleting the plain file after the first fix frees the path, so the second fix can create
		// the folder and the track file.
		assertTrue(folder.delete());
		shadowOf(locationManager).simulateLocation(fix(50.1119, 8.6821, time + 10000));
		ShadowLooper.idleMainLooper();
		app.stopService();
		mServices.destroy(service);

		String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		String kml = new String(Files.readAllBytes(new File(folder, "Track_" + date + "_001.kml").toPath()), StandardCharsets.UTF_8);
		// Only the second fix's point is expected, and the file must still begin with the XML
		// header even though the first attempt to open it failed.
		assertTrue(kml, kml.startsWith("<?xml") && kml.contains("<coordinates>8.6821,50.1119,0.0 </coordinates>"));
	}

	@Test
	public void stopAfterTrackFilesWereSwitchedOnWhileTrackingEndsTheService() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		mServer = mServices.standIn(app, "Traccar");
		app.startService();
		ServiceController<TraccarBackgroundService> service = mServices.run(ServiceRuns.awaitStart(app, 5000));
		// Track files are switched on only after the service has started, so stopping must cope
		// with a setting that changed while tracking ran.
		app.getPreferences().edit().putBoolean("SaveTracksToFiles", true).commit();
		app.stopService();
		mServices.destroy(service);
		// A wake lock that is no longer held shows the service really ended.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void cacheCleanerRemovesFilesOlderThanTheDelay() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		// CleanCacheDelay is 7 (days); files stamped 8 days back are past it, and a file stamped
		// now is not.
		app.getPreferences().edit().putString("CleanCacheDelay", "7").commit();
		long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8);
		File oldImage = file(new File(app.getImagesDirName(), "thumbnails/a.jpg"), old);
		File newImage = file(new File(app.getImagesDirName(), "b.jpg"), System.currentTimeMillis());
		File oldDownload = file(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "c.jpg"), old);
		File oldFavourite = file(new File(app.getExternalFilesDir(null), "MyFavorite/d.jpg"), old);

		// With CleanCache off only an intent that asks for it cleans.
		clean(app, new Intent(app, CacheCleanerService.class));
		// The plain intent is ignored because CleanCache is off.
		assertTrue(oldImage.exists());
		clean(app, new Intent(app, CacheCleanerService.class).putExtra("immediately", true));
		assertFalse(oldImage.exists());
		// The emptied thumbnails folder is removed too, not only the file in it.
		assertFalse(oldImage.getParentFile().exists());
		assertTrue(newImage.exists());
		// The cleaner also reaches the public Downloads folder and the MyFavorite folder under the
		// app's external files dir.
		assertFalse(oldDownload.exists());
		assertFalse(oldFavourite.exists());
	}

	private static Location fix(double latitude, double longitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(time);
		// The fix carries the current elapsed-realtime value from SystemClock, next to its wall
		// time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private static File file(File file, long lastModified) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1});
		// The timestamp change is asserted, so a file system that refuses it fails here and not
		// later as a file that wrongly survives cleaning.
		assertTrue(file.setLastModified(lastModified));
		return file;
	}

	/** Runs the cleaner as the system does for the intent, and waits until it has handled it. */
	private static void clean(WiatrackApplication app, Intent intent) {
		// The app records the intent; the service is built from that recorded intent, so the
		// cleaner receives any extras such as "immediately".
		app.startService(intent);
		ServiceController<CacheCleanerService> cleaner =
				Robolectric.buildService(CacheCleanerService.class, shadowOf(app).getNextStartedService()).create();
		// Calls onStartCommand with flags 0 and start id 1.
		cleaner.startCommand(0, 1);
		// The handling runs on a looper whose thread name contains CacheCleanerService; idling
		// that looper runs the queued work before the service is destroyed.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().contains("CacheCleanerService")) {
				shadowOf(looper).idle();
			}
		}
		cleaner.destroy();
	}
}
