package de.braranex.wiatrack.traccar.receiver;

import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;

/**
 * Starts the tracking service of the Traccar edition after boot; all handling is inherited.
 */
public class BootUpReceiver extends de.braranex.wiatrack.wialon.receiver.BootUpReceiver {
	@Override
	protected Class<?> getBackgroundServiceClass() {
		return TraccarBackgroundService.class;
	}
}
