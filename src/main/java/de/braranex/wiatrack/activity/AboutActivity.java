/*
 * Shows the about screen: after the base activity setup it sets the about title and inflates the
 * about layout.
 */
package de.braranex.wiatrack.activity;

import android.os.Bundle;

import de.braranex.wiatrack.core.R;

public class AboutActivity extends WiaTrackerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.about_wiatrack_title);
		setContentView(R.layout.about);
	}

}
