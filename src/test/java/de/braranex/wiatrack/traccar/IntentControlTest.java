/*
 * Drives the tracking service through broadcasts, with a server set up by mServices.standIn that
 * records what the app sends. Each step sends an intent, idles the main looper so the receivers
 * act, and then takes the started service from ServiceRuns or waits for a matching server message.
 * The first test goes through start, save with extras, immediate save, pause, restart from the
 * paused notification, and stop. The second test saves before any fix has arrived.
 */
package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;
import stubs.StandInServer;

/**
 * Intent control: other apps start, pause and stop tracking and save locations with the
 * wiatrack.intent.action.* broadcasts; the extras ride on the saved location as parameters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class IntentControlTest {

	@Rule
	public final ServiceRuns mServices = new ServiceRuns();
	private StandInServer mServer;

	@Test
	public void intentsStartSaveWithExtrasPauseAndStopTracking() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		// Server messages are matched as text, so the checks below use form-encoded parameters:
		// the blank in "gate 3" appears as "+".
		mServer = mServices.standIn(app, "OSMAnd");

		send(app, new Intent("wiatrack.intent.action.START_SERVICE"));
		ServiceController<TraccarBackgroundService> service = mServices.run(ServiceRuns.awaitStart(app, 5000));

		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The fix carries the wall-clock time, so it counts as current when it reaches the
		// service.
		shadowOf(locationManager).simulateLocation(fix(52.5163, System.currentTimeMillis()));
		ShadowLooper.idleMainLooper();
		// The fix must be sent and marked before it is saved again with the intent's extras.
		for (int i = 0; i < 500 && app.getPositionSentAt() == 0; i++) {
			// Polls at most 500 times 20 ms, which is 10 s, until the app records a send time.
			Thread.sleep(20);
		}
		// An extra with a null value travels along with note, and the saved location must still
		// carry the note and the latitude of the fix.
		send(app, new Intent("wiatrack.intent.action.SAVE_LOCATION").putExtra("note", "gate 3")
				.putExtra("empty", (String) null));
		assertTrue(mServer.awaitMessage("note=gate+3", 10000).contains("lat=52.5163"));
		send(app, new Intent("wiatrack.intent.action.SAVE_LOCATION_IMMEDIATELY").putExtra("event", "arrived"));
		assertNotNull(mServer.awaitMessage("event=arrived", 10000));

		send(app, new Intent("wiatrack.intent.action.PAUSE_SERVICE"));
		// Pausing makes the service stop itself, but its notification stays and is fetched
		// afterwards for the restart below.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification paused = shadowOf(notifications).getNotification(BackgroundService.NOTIFICATION_ID);
		mServices.destroy(service);

		// The paused notification's start action sends the start broadcast.
		paused.actions[0].actionIntent.send();
		ShadowLooper.idleMainLooper();
		// The start broadcast from the notification creates a new service, which replaces the
		// destroyed one.
		service = mServices.run(ServiceRuns.awaitStart(app, 5000));
		send(app, new Intent("wiatrack.intent.action.STOP_SERVICE"));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		mServices.destroy(service);
		// Unlike a pause, a stop leaves no notification behind.
		assertEquals(0, shadowOf(notifications).size());

		// Stop while nothing runs starts nothing.
		send(app, new Intent("wiatrack.intent.action.STOP_SERVICE"));
		// Waits 1 s and expects no start.
		assertNull(ServiceRuns.awaitStart(app, 1000));
	}

	@Test
	public void saveLocationBeforeTheFirstFixKeepsTracking() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		mServer = mServices.standIn(app, "OSMAnd");
		send(app, new Intent("wiatrack.intent.action.START_SERVICE"));
		mServices.run(ServiceRuns.awaitStart(app, 5000));
		// This save comes before the service has any fix.
		send(app, new Intent("wiatrack.intent.action.SAVE_LOCATION"));

		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		long time = System.currentTimeMillis();
		shadowOf(locationManager).simulateLocation(fix(52.5163, time));
		// 111 m further north ten seconds later.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		shadowOf(locationManager).simulateLocation(fix(52.5173, time + 10000));
		ShadowLooper.idleMainLooper();
		// The later fix reaching the server shows that tracking went on after the early save.
		assertNotNull(mServer.awaitMessage("lat=52.5173", 10000));
	}

	/**
	 * Builds a GPS fix with 5 m accuracy at the given latitude, on a fixed longitude. It is
	 * stamped with the current elapsed realtime.
	 */
	private static Location fix(double latitude, long time) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(13.3777);
		fix.setAccuracy(5);
		fix.setTime(time);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	private static void send(WiatrackApplication app, Intent intent) {
		app.sendBroadcast(intent);
		// Idling runs the receivers for the broadcast before the caller's next step.
		ShadowLooper.idleMainLooper();
	}
}
