/*
 * Specialises the shared splash screen: it supplies this app's splash layout through getLayout
 * and, after the base setup, sets the action bar title.
 */
package de.braranex.wiatrack.traccar.activity;

import android.os.Bundle;

import de.braranex.wiatrack.traccar.R;

public class SplashActivity extends de.braranex.wiatrack.activity.SplashActivity {

	@Override
	protected int getLayout() {
		return R.layout.splash;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(R.string.wiatrack);
	}
}
