package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import de.braranex.wiatrack.service.WiatrackLocationListener;
import stubs.StandInServer;

/**
 * Where the fixes come from: the accelerometer pauses the location providers while the phone lies
 * still and resumes them on movement; with usemocklocations=true in wiatrack.cfg the
 * NMEA lines of mockdata.txt are fed to a test provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTestProviderLocationManager.class)
public class LocationSourcesTest {

	@Rule
	public final ServiceRuns mServices = new ServiceRuns();
	private StandInServer mServer;

	@Test
	public void accelerometerPausesProvidersPastTheGapAndResumesOnMovement() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		mServer = mServices.standIn(app, "Traccar");
		// commit() writes synchronously, so the service started below sees the accelerometer
		// switched on with a 30-second timeout.
		app.getPreferences().edit().putBoolean("AccelerometerEnabled", true).putString("AccelerometerTimeout", "30").commit();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before startService(), so it is present from the service's first
		// start.
		shadowSensors.addSensor(accelerometer);
		app.startService();
		mServices.run(ServiceRuns.awaitStart(app, 5000));
		WiatrackLocationListener listener = app.getLocationListener();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.0504);
		fix.setLongitude(13.7373);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// One fix is delivered through the shadow, and idling the main looper lets the listener
		// handle it.
		shadowOf(locationManager).simulateLocation(fix);
		ShadowLooper.idleMainLooper();

		// A resting phone reads only gravity: the vector's length is 9.81 and nothing more.
		float[] still = {0, 0, 9.81f};
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, still).build());
		// A still reading right after the fix is well within the 30 s timeout, so the listener is
		// still registered.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(listener));
		// Advances the looper's clock by 31 s, one second past the timeout, so the next still
		// reading falls after the gap.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, still).build());
		assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(listener));
		// Its length is sqrt(9 + 16 + 196) ≈ 14.87, far from the resting 9.81, and the test
		// expects it to count as movement.
		float[] shaken = {3, 4, 14};
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, shaken).build());
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(listener));
		// Still moving 40 s on, shaken 20 s ago: one low reading does not pause the providers.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, shaken).build());
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, still).build());
		// Only 20 s have passed since the last shake, which is under the 30 s timeout, so the
		// still reading leaves the listener in place.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(listener));
	}

	@Test
	public void mockDataLinesAreFedToTheTestProvider() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		mServer = mServices.standIn(app, "OSMAnd");
		// Both files go in the service's files directory under the app's external files dir;
		// mkdirs() creates it if it does not exist yet.
		File dir = new File(app.getExternalFilesDir(null), app.getServiceFilesDirectory());
		dir.mkdirs();
		// The key and value differ in case and spacing from usemocklocations=true, so the test
		// expects both spellings to be accepted.
		Files.write(new File(dir, "wiatrack.cfg").toPath(), "UseMockLocations = TRUE\n".getBytes(StandardCharsets.US_ASCII));
		// Two fixes 56 m apart, one second apart as the provider plays them.
		Files.write(new File(dir, WiatrackLocationListener.MOCK_DATA_FILE_NAME).toPath(),
				("$GPRMC,081408.000,A,4734.6070,N,00812.8820,E,10.08,21.83,250313,,,A*6C\n"
						+ "$GPRMC,081409.000,A,4734.6370,N,00812.8820,E,10.08,21.83,250313,,,A*6C\n")
						.getBytes(StandardCharsets.US_ASCII));
		// The configuration is read when the app starts.
		app.onCreate();
		app.startService();
		mServices.run(ServiceRuns.awaitStart(app, 5000));

		assertNotNull(awaitSent(mServer, "lat=47.576783"));
		assertNotNull(awaitSent(mServer, "lat=47.577283"));
	}

	/** Waits for the message while the main thread delivers the fixes. */
	private static String awaitSent(StandInServer server, String text) throws InterruptedException {
		// Runs up to 100 rounds of idling the main looper and then waiting 100 ms for the text,
		// about 10 s in all; it returns null if the text never arrives, which the callers'
		// assertNotNull then reports.
		String message = null;
		for (int i = 0; i < 100 && message == null; i++) {
			ShadowLooper.idleMainLooper();
			message = server.awaitMessage(text, 100);
		}
		return message;
	}
}
