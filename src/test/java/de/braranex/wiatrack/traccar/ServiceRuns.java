package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;
import stubs.StandInServer;

/**
 * The tracking service as the system runs it in the tests that start and stop it.
 */
final class ServiceRuns extends ExternalResource {

	private final List<ServiceController<TraccarBackgroundService>> mRunning = new ArrayList<>();
	private StandInServer mServer;

	/** Points the app at a new stand-in server that speaks the given protocol. */
	StandInServer standIn(WiatrackApplication app, String protocol) throws IOException {
		StandInServer server = mServer = StandInServer.start(0);
		app.getPreferences().edit().putString("Protocol", protocol).putString("Server", "127.0.0.1")
				.putString("Port", "" + server.getPort()).commit();
		return server;
	}

	/**
	 * The app asks for its service from a thread of its own: returns the next start of the
	 * tracking service asked for within millis, or null.
	 */
	static Intent awaitStart(WiatrackApplication app, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			ShadowLooper.idleMainLooper();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (intent.getComponent() != null && TraccarBackgroundService.class.getName().equals(
						intent.getComponent().getClassName())) {
					return intent;
				}
			}
			if (System.currentTimeMillis() > end) {
				return null;
			}
			Thread.sleep(20);
		}
	}

	/** Creates and starts the service for the start the app asked for, as the system does. */
	ServiceController<TraccarBackgroundService> run(Intent start) {
		if (start == null) {
			throw new AssertionError("the tracking service was not started");
		}
		ServiceController<TraccarBackgroundService> service =
				Robolectric.buildService(TraccarBackgroundService.class, start).create().startCommand(0, 1);
		// The service starts itself when it is created; the system hands that start to it.
		Intent self = shadowOf(service.get()).getNextStartedService();
		assertEquals(start.getComponent(), self.getComponent());
		service.withIntent(self).startCommand(0, 2);
		mRunning.add(service);
		return service;
	}

	/** Ends a service that stopped itself, as the system does. */
	void destroy(ServiceController<TraccarBackgroundService> service) {
		if (mRunning.remove(service)) {
			service.destroy();
		}
	}

	/** Ends every service still running and the stand-in, so that none outlives its test. */
	@Override
	protected void after() {
		for (ServiceController<TraccarBackgroundService> service : new ArrayList<>(mRunning)) {
			destroy(service);
		}
		if (mServer != null) {
			mServer.close();
		}
	}
}
