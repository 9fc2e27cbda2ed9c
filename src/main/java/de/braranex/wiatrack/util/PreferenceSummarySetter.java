package de.braranex.wiatrack.util;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

/**
 * Shows the current value of list and text preferences as their summary.
 */
public class PreferenceSummarySetter {

	/**
	 * Sets the summary of the preference and, for a group or screen, of every preference inside it.
	 */
	public static void initSummary(Preference p) {
		if (p instanceof PreferenceGroup) {
			PreferenceGroup group = (PreferenceGroup) p;
			for (int i = 0; i < group.getPreferenceCount(); i++) {
				initSummary(group.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}

	/**
	 * A list preference shows its selected entry, a text preference its text. Other preferences,
	 * and null (a key not on the screen), are left unchanged.
	 */
	public static void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			p.setSummary(((ListPreference) p).getEntry());
		} else if (p instanceof EditTextPreference) {
			p.setSummary(((EditTextPreference) p).getText());
		}
	}
}
