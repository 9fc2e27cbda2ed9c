package de.braranex.wiatrack.wialon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.braranex.wiatrack.traccar.ShadowGpsStatusLocationManager;
import de.braranex.wiatrack.traccar.activity.TrackingActivity;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;
import de.braranex.wiatrack.wialon.ui.fragment.CountdownSOSDialogFragment;
import de.braranex.wiatrack.wialon.util.SOSSender;
import stubs.StandInServer;

/**
 * SOS: after the countdown the tracking service is stopped and the SOS data, carrying
 * the SOSParameter* values, reaches the stand-in server over Wialon IPS; the back key cancels the
 * countdown.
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
		long start = SystemClock.uptimeMillis();
		showCountdown();

		String sos = awaitSos(30000);
		assertNotNull(sos);
		assertTrue(sos, sos.endsWith(";PANIC:1:7"));
		assertTrue(SystemClock.uptimeMillis() - start >= 15000);
		assertTrue(shadowOf(tracking.get()).isStoppedBySelf());
	}

	@Test
	public void backKeyCancelsTheCountdown() throws Exception {
		// The countdown runs only when the test says, so the back key comes before its end.
		PausedExecutorService countdown = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(countdown);
		CountdownSOSDialogFragment dialog = showCountdown();
		ShadowLooper.idleMainLooper();
		dialog.getDialog().onBackPressed();
		ShadowLooper.idleMainLooper();

		countdown.runAll();
		assertNull(awaitSos(1000));
		assertFalse(shadowOf(tracking.get()).isStoppedBySelf());
	}

	/** Opens the SOS countdown over the tracking screen while the tracking service runs. */
	private CountdownSOSDialogFragment showCountdown() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		server = StandInServer.start(0);
		app.getPreferences().edit().putString("Server", "127.0.0.1").putString("Port", "" + server.getPort())
				.putString("Protocol", "Traccar").putString("SOSParameterName", "PANIC")
				.putString("SOSParameterType", "1").putString("SOSParameterValue", "7").commit();
		tracking = Robolectric.buildService(TraccarBackgroundService.class).create();
		TrackingActivity screen = Robolectric.buildActivity(TrackingActivity.class).setup().get();

		sender = new SOSSender(app);
		CountdownSOSDialogFragment dialog = CountdownSOSDialogFragment.newInstance(sender);
		dialog.show(screen.getSupportFragmentManager(), "sos");
		return dialog;
	}

	/** Runs the main thread for up to millis and returns the SOS data the stand-in received, or null. */
	private String awaitSos(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		String sos;
		while ((sos = server.awaitMessage("WialonIPS: #D#", 100)) == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
		}
		return sos;
	}
}
