package de.braranex.wiatrack.wialon;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import de.braranex.wiatrack.traccar.ShadowGpsStatusLocationManager;
import de.braranex.wiatrack.traccar.activity.TrackingActivity;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;
import de.braranex.wiatrack.wialon.ui.fragment.CountdownSOSDialogFragment;
import de.braranex.wiatrack.wialon.util.SOSSender;
import stubs.StandInServer;

/**
 * SOS (job 21): after the countdown the tracking service is stopped and the SOS data, carrying
 * the SOSParameter* values, reaches the stand-in server over Wialon IPS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class SosTest {

	private StandInServer server;
	private ServiceController<TraccarBackgroundService> tracking;
	private SOSSender sender;

	@After
	public void stopSendingTrackingAndServer() {
		sender.stopSending();
		tracking.get().setStopImmediately(true);
		tracking.destroy();
		server.close();
	}

	@Test
	public void countdownStopsTrackingThenSendsSos() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		server = StandInServer.start(0);
		app.getPreferences().edit().putString("Server", "127.0.0.1").putString("Port", "" + server.getPort())
				.putString("Protocol", "Traccar").putString("SOSParameterName", "PANIC")
				.putString("SOSParameterType", "1").putString("SOSParameterValue", "7").commit();
		tracking = Robolectric.buildService(TraccarBackgroundService.class).create();
		TrackingActivity screen = Robolectric.buildActivity(TrackingActivity.class).setup().get();

		long start = SystemClock.uptimeMillis();
		sender = new SOSSender(app);
		CountdownSOSDialogFragment dialog = CountdownSOSDialogFragment.newInstance(sender);
		dialog.show(screen.getSupportFragmentManager(), "sos");

		long end = System.currentTimeMillis() + 30000;
		String sos;
		while ((sos = server.awaitMessage("WialonIPS: #D#", 100)) == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(sos);
		assertTrue(sos, sos.endsWith(";PANIC:1:7"));
		assertTrue(SystemClock.uptimeMillis() - start >= 15000);
		assertTrue(shadowOf(tracking.get()).isStoppedBySelf());
	}
}
