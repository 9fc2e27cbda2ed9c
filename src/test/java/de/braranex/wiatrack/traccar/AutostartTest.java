package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;
import stubs.StandInServer;

/**
 * Autostart: boot, power and dock start or stop tracking when their settings say so and
 * the time lies within the autostart window ("HH:mm" to "HH:mm", which may span midnight).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class AutostartTest {

	@Rule
	public final ServiceRuns mServices = new ServiceRuns();
	private StandInServer mServer;

	@Test
	public void bootStartsTrackingWithinTheWindow() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		app.getPreferences().edit().putBoolean("Autostart", true).commit();
		// The window spans midnight and holds all day but the next two minutes.
		setWindow(app, 2, 1);

		// The receiver waits for writable storage before it starts anything, but not on the main
		// thread: it returns at once, and the start follows the wait of at least 5 s.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long sent = System.currentTimeMillis();
		send(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(System.currentTimeMillis() - sent < 5000);
		assertNotNull(ServiceRuns.awaitStart(app, 10000));
	}

	@Test
	public void powerStartsAndDockStopsTrackingWithinTheWindow() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		mServer = mServices.standIn(app, "Traccar");
		app.getPreferences().edit().putBoolean("StartOnPowerConnected", true)
				.putBoolean("StopOnDockDisconnected", true).commit();

		setWindow(app, 1, 2);
		send(app, new Intent(Intent.ACTION_POWER_CONNECTED));
		assertNull(ServiceRuns.awaitStart(app, 1000));

		setWindow(app, 2, 1);
		send(app, new Intent(Intent.ACTION_POWER_CONNECTED));
		ServiceController<TraccarBackgroundService> service = mServices.run(ServiceRuns.awaitStart(app, 5000));

		send(app, new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/** Sets the autostart window from now + fromMinutes to now + toMinutes (whole minutes). */
	private static void setWindow(WiatrackApplication app, int fromMinutes, int toMinutes) {
		long now = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		app.getPreferences().edit().putBoolean("ValidateAutostart", true)
				.putString("AutostartValidFrom", format.format(new Date(now + TimeUnit.MINUTES.toMillis(fromMinutes))))
				.putString("AutostartValidTo", format.format(new Date(now + TimeUnit.MINUTES.toMillis(toMinutes))))
				.commit();
	}

	private static void send(WiatrackApplication app, Intent intent) {
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}
}
