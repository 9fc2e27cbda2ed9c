/*
 * Shows the about screen by setting its title from a string resource and inflating the about
 * layout; it does nothing else.
 */
package de.braranex.wiatrack.traccar.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.braranex.wiatrack.traccar.R;

public class AboutActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about_wiatrack_title);
		setContentView(R.layout.about);
	}

}
