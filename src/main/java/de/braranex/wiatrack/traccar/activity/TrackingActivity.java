/*
 * Binds the shared tracking screen to the Traccar background service, with settings opening the
 * shared SettingsActivity.
 */
package de.braranex.wiatrack.traccar.activity;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;

/**
 * The tracking screen of the Traccar edition.
 */
public class TrackingActivity extends de.braranex.wiatrack.activity.TrackingActivity {

	@Override
	public Class<?> getBackgroundServiceClass() {
		return TraccarBackgroundService.class;
	}

	@Override
	public Class<?> getSettingsActivityClass() {
		return SettingsActivity.class;
	}
}
