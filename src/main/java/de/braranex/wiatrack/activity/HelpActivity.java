package de.braranex.wiatrack.activity;

import android.os.Bundle;

import de.braranex.wiatrack.core.R;

/**
 * Static screen that only shows the help text.
 */
public class HelpActivity extends WiaTrackerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.menu_item_help);
		setContentView(R.layout.help);
	}

}
