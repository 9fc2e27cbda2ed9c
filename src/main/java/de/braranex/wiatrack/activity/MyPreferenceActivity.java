package de.braranex.wiatrack.activity;

import android.preference.PreferenceActivity;

/**
 * Common base of the app's own preference screens.
 */
public class MyPreferenceActivity extends PreferenceActivity {
}
