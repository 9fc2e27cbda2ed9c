/*
 * Runs tracking from end to end. The test presses start on TrackingActivity, feeds two GPS fixes,
 * waits until the database holds no unsent fix and, with its own StandInServer, checks the login
 * line and one $TRCCR line for each fix. After idling the main looper it checks the screen's
 * connection and sent-at fields and prints what the server received and what the screen shows. The
 * finally block stops the service and closes a server the test started itself.
 */
package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import de.braranex.wiatrack.traccar.activity.TrackingActivity;
import stubs.StandInServer;

/**
 * Tracking from the Track screen to the server: start pressed, GPS fixes fed, the
 * Traccar protocol logs in and sends one line a fix, each fix is marked sent and the screen shows
 * the connection. README's tracking command runs this class; with -Dstandin.port=N it sends to a
 * stand-in already listening on that port, otherwise it starts one of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class TrackingTest {

	@Test
	public void fixesFromTheTrackScreenReachTheServer() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		String externalPort = System.getProperty("standin.port");
		// A server is started only when no port is given; with an external port, server stays null
		// and the message checks are skipped.
		StandInServer server = externalPort == null ? StandInServer.start(0) : null;
		// A standin.port value that is not a number makes parseInt throw NumberFormatException
		// before anything is set up.
		int port = server == null ? Integer.parseInt(externalPort) : server.getPort();
		app.getPreferences().edit().putString("Server", "127.0.0.1").putString("Port", "" + port)
				.putString("SendEvery", "1").commit();

		TrackingActivity screen = Robolectric.buildActivity(TrackingActivity.class).setup().get();
		((Button) screen.findViewById(R.id.StartStopService)).performClick();
		ServiceHost service = new ServiceHost(app);
		try {
			long now = System.currentTimeMillis();
			// The two fixes are 10 s apart and 0.001 degrees of latitude (about 111 m) apart, and
			// both lie in the past.
			feed(app, fix(now - 20000, 52.52, 13.405));
			feed(app, fix(now - 10000, 52.521, 13.405));

			assertEquals(2, app.getDbHelper().getAllLocations().size());
			// Sending is polled for up to 10 seconds (100 × 100 ms).
			for (int i = 0; i < 100 && app.getDbHelper().countUnsentLocations() > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, app.getDbHelper().countUnsentLocations());
			if (server != null) {
				// The login must carry the app's Id preference between "$PGID," and "*"; an unset
				// Id gives an empty value.
				assertNotNull(server.awaitMessage("$PGID," + app.getPreferences().getString("Id", "") + "*", 1000));
				// String.valueOf turns a timed-out null into "null", so a missing line fails the
				// assertion instead of throwing NullPointerException.
				assertTrue(String.valueOf(server.awaitMessage(",A,52.52,13.405,", 1000)).startsWith("Traccar: $TRCCR,"));
				assertTrue(String.valueOf(server.awaitMessage(",A,52.521,13.405,", 1000)).startsWith("Traccar: $TRCCR,"));
				System.out.println("Stand-in received:");
				for (String message : server.messages()) {
					System.out.println("  " + message);
				}
			}

			// Screen updates are posted to the main looper, so it is idled before the text views
			// are read.
			ShadowLooper.idleMainLooper();
			assertEquals(app.getString(R.string.connected), text(screen, R.id.ConnectionStatusValue));
			assertFalse(text(screen, R.id.DataSentAtValue).isEmpty());
			System.out.println("Tracking screen:");
			System.out.println("  " + app.getString(R.string.actual_position) + " " + text(screen, R.id.ActualPositionValue));
			System.out.println("  " + text(screen, R.id.UpdatedAtText) + " " + text(screen, R.id.UpdatedAtValue));
			System.out.println("  " + app.getString(R.string.connection_status) + " " + text(screen, R.id.ConnectionStatusValue));
			System.out.println("  " + text(screen, R.id.DataSentAtText) + " " + text(screen, R.id.DataSentAtValue));
		} finally {
			app.stopService();
			service.destroy();
			if (server != null) {
				server.close();
			}
		}
	}

	private static Location fix(long time, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setTime(time);
		// Milliseconds times 1,000,000 give nanoseconds, so now-20000 and now-10000 stay 10 s
		// apart on both clocks, e.g. 10,000 ms becomes 10,000,000,000 ns.
		location.setElapsedRealtimeNanos(time * 1000000L);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		return location;
	}

	private static void feed(Context context, Location location) {
		// Delivers the fix to the listeners registered with the LocationManager, then idles the
		// main looper so their callbacks run.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	private static String text(TrackingActivity screen, int id) {
		// Reads the text of the TextView with the given id, failing with ClassCastException if
		// that view is not a TextView.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
