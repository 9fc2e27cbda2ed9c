package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

/**
 * Network change: while tracking runs, losing the network sets the error status; a
 * network that is still connected leaves the status alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class NetworkTest {

	@Rule
	public final ServiceRuns mServices = new ServiceRuns();
	private StandInServer mServer;

	@Test
	@SuppressWarnings("deprecation")
	public void losingTheNetworkSetsTheErrorStatus() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		mServer = mServices.standIn(app, "Traccar");
		// The connection sets its own statuses, and reconnects after an error.
		List<Integer> statuses = new CopyOnWriteArrayList<>();
		// A copy-on-write list lets the connection's thread add statuses while the test thread
		// reads them.
		app.addConnectionStatusListener(statuses::add);
		app.startService();
		mServices.run(ServiceRuns.awaitStart(app, 5000));

		// The broadcast is handled on the main looper, hence the idle before each check; with the
		// default network still in place, no error status may appear.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertFalse(statuses.contains(WiatrackApplication.STATUS_ERROR));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports that no connection exists.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertTrue(statuses.contains(WiatrackApplication.STATUS_ERROR));
	}
}
