package de.braranex.wiatrack.traccar;

import org.robolectric.android.controller.ServiceController;

import de.braranex.wiatrack.traccar.protocol.traccar.TraccarCommunicationRunnable;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;

import java.util.HashSet;
import java.util.Set;

/** Does for the tests what the system does with the app's tracking service. */
final class ServiceHost {

	private final Set<Thread> mEarlierThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
	private final ServiceController<TraccarBackgroundService> mService;

	/**
	 * Waits (at most 5 s) for the start request that WiatrackApplication.startService() sends from
	 * its own thread, then creates and starts the service it names.
	 */
	ServiceHost(WiatrackApplication app) throws InterruptedException {
		mService = new ServiceRuns().run(ServiceRuns.awaitStart(app, 5000));
	}

	TraccarBackgroundService get() {
		return mService.get();
	}

	/** Destroys the service and waits (at most 5 s) for its protocol's communication thread to end. */
	void destroy() throws InterruptedException {
		mService.destroy();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (mEarlierThreads.contains(thread)) {
				continue;
			}
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().equals(TraccarCommunicationRunnable.class.getName())) {
					thread.join(5000);
					break;
				}
			}
		}
	}
}
