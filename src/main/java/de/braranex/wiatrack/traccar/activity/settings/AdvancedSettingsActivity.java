/*
 * Shows the advanced settings screen from the advancedsettings XML resource and wires its send-log
 * entry, so a tap passes this activity to the log sender.
 */
package de.braranex.wiatrack.traccar.activity.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.traccar.R;
import de.braranex.wiatrack.util.WiatrackLog;

public class AdvancedSettingsActivity extends PreferenceActivity
{
	
	protected WiatrackApplication app = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.advanced);
		addPreferencesFromResource(R.xml.advancedsettings);
		
		app =(WiatrackApplication)getApplication();
		
		// The XML must declare a preference keyed sendlog, otherwise findPreference returns null
		// and the next line throws when the screen opens.
		Preference sendLog = findPreference("sendlog");
		sendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{				
				WiatrackLog.sendLog(AdvancedSettingsActivity.this);
				// Returning true tells the preference framework that the click was handled.
				return true;
			}
		});
	}
}
