package de.braranex.wiatrack.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import de.braranex.wiatrack.WiatrackApplication;

/**
 * Shows the layout of the subclass for a moment, then opens the main menu and finishes.
 */
public abstract class SplashActivity extends Activity {
	public static final long SPLASH_MILLIS = 1500;

	protected abstract int getLayout();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				WiatrackApplication app = (WiatrackApplication) getApplication();
				startActivity(new Intent(SplashActivity.this, app.getMainMenuActivityClass()));
				finish();
			}
		}, SPLASH_MILLIS);
	}
}
