package de.braranex.wiatrack.activity;

import android.app.Activity;

/**
 * Base of the app's plain screens.
 */
public class WiaTrackerActivity extends Activity {
}
