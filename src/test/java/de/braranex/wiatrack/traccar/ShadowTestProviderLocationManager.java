package de.braranex.wiatrack.traccar;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * On a device a fix set on a test provider reaches the listeners of that provider, and extra
 * commands reach the provider; Robolectric keeps neither. This shadow delivers the test fixes and
 * notes the commands ("provider command"). Use with
 * {@code @Config(shadows = ShadowTestProviderLocationManager.class)}.
 */
@Implements(LocationManager.class)
public class ShadowTestProviderLocationManager extends ShadowGpsStatusLocationManager {

	final List<String> mExtraCommands = new CopyOnWriteArrayList<>();

	@Implementation
	protected void setTestProviderLocation(String provider, Location location) {
		Location fix = new Location(location);
		fix.setProvider(provider);
		simulateLocation(fix);
	}

	@Implementation
	protected boolean sendExtraCommand(String provider, String command, Bundle extras) {
		mExtraCommands.add(provider + " " + command);
		return true;
	}
}
