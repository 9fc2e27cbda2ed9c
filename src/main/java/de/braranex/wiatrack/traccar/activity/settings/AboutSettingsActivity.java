/*
 * Shows a settings screen titled with the about string, whose entries are inflated from the
 * aboutsettings XML resource, with no click handlers added.
 */
package de.braranex.wiatrack.traccar.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.traccar.R;

public class AboutSettingsActivity extends PreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.about_wiatrack_title);

		addPreferencesFromResource(R.xml.aboutsettings);
	}
}
