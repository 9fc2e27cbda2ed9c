package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;
import stubs.StandInServer;

/**
 * The protocol choice: with the Protocol setting "OSMAnd" or "DOST", a started
 * tracking run delivers its fix to the stand-in server in that protocol's form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class ProtocolChoiceTest {

	/**
	 * A 15 s deadline shared by await() and awaitMessage().
	 */
	private static final long WAIT_MILLIS = 15000;

	private WiatrackApplication app;
	private StandInServer server;
	private ServiceController<TraccarBackgroundService> service;

	@Before
	public void setUp() throws Exception {
		app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		server = StandInServer.start(0);
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		server.close();
	}

	@Test
	public void osmAndRequestIsAcceptedAndTheLocationMarkedSent() throws Exception {
		// A sticky broadcast stays available to later receivers; a level of 40 on a scale of 50 is
		// 40 / 50 = 80 %, the batt=80 checked below.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
		startTracking("OSMAnd");
		feedFix();

		// The request is found by its start, which carries the device Id stored in preferences.
		String request = server.awaitMessage("OsmAnd: GET /?id=" + app.getPreferences().getString("Id", null) + "&", WAIT_MILLIS);
		assertNotNull(server.messages().toString(), request);
		// 10 m/s in knots is 10 × 1.943844 = 19.43844; the coordinates appear as feedFix sets
		// them.
		assertTrue(request, request.contains("&lat=52.5&lon=13.4&speed=19.43844&"));
		assertTrue(request, request.contains("&batt=80"));
		assertTrue(await(() -> app.getPositionSentAt() > 0));
		assertTrue(onlyLocation().isSent());
	}

	@Test
	public void osmAndRequestRefusedByTheServerLeavesTheLocationUnsent() throws Exception {
		server.setOsmAndStatus(500);
		startTracking("OSMAnd");
		feedFix();

		// A refused location is sent again.
		assertTrue(server.messages().toString(), await(() -> countMessages("OsmAnd: GET") >= 2));
		// After the retries the location is still unsent and the sent time is still 0.
		assertFalse(onlyLocation().isSent());
		assertEquals(0, app.getPositionSentAt());
	}

	@Test
	public void dostRecordReachesTheServerAndTheLocationIsMarkedSent() throws Exception {
		app.getPreferences().edit().putString("SendEvery", "1").commit();
		startTracking("DOST");
		feedFix();

		String record = server.awaitMessage("DOST: ID#" + app.getPreferences().getString("Id", null) + "+TM#", WAIT_MILLIS);
		assertNotNull(server.messages().toString(), record);
		// The coordinates have six decimals, AT#0 appears because the fix sets no altitude, and
		// SP#36 is 10 m/s × 3.6 = 36 km/h.
		assertTrue(record, record.contains("+LT#52.500000+LN#13.400000+AT#0+SP#36+"));
		assertTrue(await(() -> app.getPositionSentAt() > 0));
		assertTrue(onlyLocation().isSent());
	}

	@Test
	public void dostRecordIsSentWhenExternalStorageIsUnavailable() throws Exception {
		// MEDIA_UNKNOWN makes Environment report external storage as unavailable for this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		app.getPreferences().edit().putString("SendEvery", "1").commit();
		startTracking("DOST");
		feedFix();
		assertNotNull(server.messages().toString(), server.awaitMessage("DOST: ID#", WAIT_MILLIS));
	}

	@Test
	public void osmAndRequestIsSentWhenExternalStorageIsUnavailable() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		startTracking("OSMAnd");
		feedFix();
		assertNotNull(server.messages().toString(), server.awaitMessage("OsmAnd: GET", WAIT_MILLIS));
	}

	/** Sets the protocol and the stand-in's address, then starts the service as the app does. */
	private void startTracking(String protocol) throws InterruptedException {
		app.getPreferences().edit().putString("Protocol", protocol).putString("Server", "127.0.0.1")
				.putString("Port", "" + server.getPort()).commit();
		app.startService();
		// A one-element array lets the lambda keep the intent it polled.
		Intent[] started = new Intent[1];
		// The app sends the start request from its own thread, so the request is polled for up to
		// 15 s.
		assertTrue(await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null));
		// The service is built from the app's own start intent and given one start command.
		service = Robolectric.buildService(TraccarBackgroundService.class, started[0]).create().startCommand(0, 1);
	}

	private void feedFix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.4);
		fix.setAccuracy(5);
		fix.setSpeed(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling the main looper delivers the fix to the location listener.
		ShadowLooper.idleMainLooper();
	}

	private WiaTrackerLocation onlyLocation() {
		List<WiaTrackerLocation> locations = app.getDbHelper().getAllLocations();
		// Each test feeds a single fix, so exactly one location must be saved.
		assertEquals(1, locations.size());
		return locations.get(0);
	}

	private int countMessages(String text) {
		int count = 0;
		for (String message : server.messages()) {
			if (message.contains(text)) {
				count++;
			}
		}
		return count;
	}

	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		// The condition is checked every 20 ms and is tested before the deadline in each round, so
		// it still counts if it becomes true at the last moment; the result is false once 15 s
		// have passed.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}
}
