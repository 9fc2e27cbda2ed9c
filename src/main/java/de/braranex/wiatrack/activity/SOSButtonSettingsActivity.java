/*
 * Runs the SOS button settings screen, loading its preferences from an XML resource and keeping
 * each preference's summary in step with its stored value. Summaries are filled in on every
 * resume, and a change listener then refreshes the summary of whichever key changed. The listener
 * is registered in onResume and removed in onPause, so updates arrive only while the screen is in
 * front.
 */
package de.braranex.wiatrack.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import de.braranex.wiatrack.core.R;
import de.braranex.wiatrack.util.PreferenceSummarySetter;

public class SOSButtonSettingsActivity extends MyPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    public final static int DEFAULT_SOSDELAY = 5;

    public final static String DEFAULT_SOSPARAMETERNAME = "SOS";

    public final static int DEFAULT_SOSPARAMETERTYPE = 1;

    public final static String DEFAULT_SOSPARAMETERVALUE = "1";

    public final static String PREFERENCES_SHOWSOSBUTTON = "ShowSOSButton";

    public final static String PREFERENCES_SOSDELAY = "SOSDelay";

    public final static String PREFERENCES_SOSPARAMETERNAME = "SOSParameterName";

    public final static String PREFERENCES_SOSPARAMETERTYPE = "SOSParameterType";

    public final static String PREFERENCES_SOSPARAMETERVALUE = "SOSParameterValue";

    /**
     * The key string is what gets stored, so changing its text would leave values saved under the
     * old key unread.
     */
    public final static String PREFERENCES_USESAVEDLASTKNOWNPOSITION = "UseSavedLastKnownPositon";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.sosbuttontitle);
        addPreferencesFromResource(R.xml.sosbuttonsettings);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are rebuilt here rather than in onCreate, so values changed while the screen
        // was paused are shown on return.
        PreferenceSummarySetter.initSummary(getPreferenceScreen());
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference looks the key up on this screen only.
        PreferenceSummarySetter.updatePrefSummary(findPreference(key));
    }
}
