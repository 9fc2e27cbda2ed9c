/*
 * Checks the plain Traccar format against a server port that first refuses connections and later
 * accepts them. The test starts a StandInServer on a free port and closes it at once, so it knows
 * a port where nothing listens. A fix fed while that port is closed must leave an error status and
 * one unsent row. A new server on the same port must then get a login and a $GPRMC line, after
 * which the row is marked sent.
 */
package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

/**
 * The Traccar protocol in its plain format: while the server is down the fix stays unsent
 * and the status is an error; once the server is up the protocol logs in again and sends the fix
 * as a $GPRMC line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class TraccarProtocolTest {

	@Test
	public void plainFormatFixWaitsForServerThenGoesAsGprmc() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; closing the server keeps the number but leaves
		// nothing listening, so the first send is refused.
		StandInServer down = StandInServer.start(0);
		int port = down.getPort();
		down.close();
		app.getPreferences().edit().putString("Server", "127.0.0.1").putString("Port", "" + port)
				.putString("SendEvery", "1").putBoolean("ExtendedFormat", false).commit();
		app.startService();
		ServiceHost service = new ServiceHost(app);
		StandInServer server = null;
		try {
			feedFix(app, 1700000000000L);
			int status = app.getConnectionStatus();
			// The status is polled for up to 5 seconds (50 × 100 ms) instead of read once,
			// stopping as soon as it reads STATUS_ERROR.
			for (int i = 0; i < 50 && status != WiatrackApplication.STATUS_ERROR; i++) {
				Thread.sleep(100);
				status = app.getConnectionStatus();
			}
			assertEquals(WiatrackApplication.STATUS_ERROR, status);
			assertEquals(1, app.getDbHelper().countUnsentLocations());

			// The same port is reused, so the app reaches this server without any preference
			// change.
			server = StandInServer.start(port);
			assertNotNull(server.awaitMessage("$PGID,", 5000));
			String line = server.awaitMessage("$GPRMC,", 5000);
			// The fixed timestamp makes the time and date fields predictable. Position 52.5
			// becomes 5230.0 (52 degrees, 30.0 minutes) and 13.25 becomes 01315.0. Speed and
			// course are 0.0 because the fix sets neither.
			assertEquals("Traccar: $GPRMC,221320,A,5230.0,N,01315.0,E,0.0,0.0,141123,,*1b", line);
			for (int i = 0; i < 50 && app.getDbHelper().countUnsentLocations() > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, app.getDbHelper().countUnsentLocations());
		} finally {
			// Cleanup runs even when an assertion fails: the app stops the service first, then the
			// hosted instance is destroyed, then the server closes.
			app.stopService();
			service.destroy();
			if (server != null) {
				server.close();
			}
		}
	}

	@Test
	public void fixIsSentWhenExternalStorageIsUnavailable() throws Exception {
		// The external storage state is set before anything else runs, so the app sees storage as
		// unavailable from the start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		StandInServer server = StandInServer.start(0);
		app.getPreferences().edit().putString("Server", "127.0.0.1").putString("Port", "" + server.getPort())
				.putString("SendEvery", "1").commit();
		app.startService();
		ServiceHost service = new ServiceHost(app);
		try {
			feedFix(app, System.currentTimeMillis());
			// ExtendedFormat is not set here, so the line expected is $TRCCR, not $GPRMC. The
			// assertion message lists every received message, so a failure shows what arrived
			// instead.
			assertNotNull(server.messages().toString(), server.awaitMessage("$TRCCR,", 5000));
		} finally {
			app.stopService();
			service.destroy();
			server.close();
		}
	}

	/** A good GPS fix at the given time, delivered to the app. */
	private static void feedFix(WiatrackApplication app, long time) {
		// No elapsed-realtime time is set; only wall time, position and a 5 m accuracy.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setTime(time);
		fix.setLatitude(52.5);
		fix.setLongitude(13.25);
		fix.setAccuracy(5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling the main looper runs the listener callbacks that simulateLocation queued before
		// the caller goes on.
		ShadowLooper.idleMainLooper();
	}
}
