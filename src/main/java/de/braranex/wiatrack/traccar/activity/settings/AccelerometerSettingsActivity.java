/*
 * Shows the accelerometer settings screen: it sets the window title, then inflates its entries
 * from the accelerometersettings XML resource with no extra handlers.
 */
package de.braranex.wiatrack.traccar.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.traccar.R;

public class AccelerometerSettingsActivity extends PreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.accelerometer_settings_title);

		addPreferencesFromResource(R.xml.accelerometersettings);
	}
}
