/*
 * Swaps Traccar classes into the Wialon edition's application: the background service name, the
 * tracking screen and the main menu, while settings use the shared SettingsActivity.
 * SplashActivity asks getMainMenuActivityClass which screen to open.
 */
package de.braranex.wiatrack.traccar;

import android.app.PendingIntent;
import android.content.Intent;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.traccar.activity.MainMenuActivity;
import de.braranex.wiatrack.traccar.activity.TrackingActivity;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;

/**
 * The application of the Traccar edition: names its service and screens.
 */
public class WiatrackApplication extends de.braranex.wiatrack.wialon.WiatrackApplication {

	@Override
	public String getServiceFullName() {
		return TraccarBackgroundService.class.getName();
	}

	@Override
	public Class<?> getSettingsActivityClass() {
		return SettingsActivity.class;
	}

	@Override
	public Class<?> getTrackingActivityClass() {
		return TrackingActivity.class;
	}

	@Override
	public PendingIntent makeTrackingActivityPendingIntent() {
		// Builds the intent from getTrackingActivityClass, so a subclass that overrides it changes
		// this target too; request code and flags are both 0.
		return PendingIntent.getActivity(this, 0, new Intent(this, getTrackingActivityClass()), 0);
	}

	@Override
	public Class<?> getMainMenuActivityClass() {
		return MainMenuActivity.class;
	}
}
