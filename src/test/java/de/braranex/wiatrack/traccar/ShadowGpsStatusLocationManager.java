package de.braranex.wiatrack.traccar;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * A device lets an app that targets API 30 or lower (this one targets 25) add and remove GpsStatus
 * listeners; Robolectric's shadow refuses them on every SDK above 30. This one takes them as the
 * device does. Use with {@code @Config(shadows = ShadowGpsStatusLocationManager.class)}.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
