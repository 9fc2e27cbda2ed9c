/*
 * Builds the main menu: a fading-in list of four localized items (track, settings, help, about)
 * whose clicks open the matching screens, plus an optional banner ad. Whether ads are shown is
 * asked of the application object when onCreate picks the layout and again in each lifecycle
 * callback. The banner is resumed, paused and destroyed along with the activity. The tracking and
 * settings screens are classes supplied by the application, so the menu does not fix which
 * activities handle them.
 */
package de.braranex.wiatrack.traccar.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.braranex.wiatrack.traccar.R;
import de.braranex.wiatrack.traccar.WiatrackApplication;

public class MainMenuActivity extends de.braranex.wiatrack.wialon.activity.MainMenuActivity {
	private WiatrackApplication mApp = null;
	private AdView mBanner = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every later callback reads mApp, so it must be set here before anything else runs.
		mApp = (WiatrackApplication) this.getApplicationContext();

		final ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.wiatrack);
		}
		// mBanner is only looked up in this branch, so it stays null when ads are off.
		if (mApp.isShowAds()) {
			setContentView(R.layout.main_with_ad);
			mBanner = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mBanner.loadAd(adRequest);
		} else {
			setContentView(R.layout.main);
		}
		ListView listView_Menu = (ListView) findViewById(R.id.ListView_Menu);

		String[] menu = {
				getResources().getString(R.string.menu_item_track),
				getResources().getString(R.string.menu_item_settings),
				getResources().getString(R.string.menu_item_help),
				getResources().getString(R.string.menu_item_about)};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.menu_item, menu);
		listView_Menu.setAdapter(adapter);
		listView_Menu.setSelection(0);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		listView_Menu.startAnimation(animation);

		listView_Menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Items are matched case-insensitively by their displayed text against the same
				// string resources, so the order of the array does not matter; two items with
				// equal text would both open the first match.
				String selectedItem = ((TextView) view).getText().toString();
				if (selectedItem.equalsIgnoreCase(getResources().getString(R.string.menu_item_track))) {
					Class<?> activityClass = mApp.getTrackingActivityClass();
					final Intent intent = new Intent(MainMenuActivity.this, activityClass);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MainMenuActivity.this.startActivity(intent);
				} else if (selectedItem.equalsIgnoreCase(getResources().getString(R.string.menu_item_help))) {
					startActivity(new Intent(MainMenuActivity.this,
							de.braranex.wiatrack.activity.HelpActivity.class));
				} else if (selectedItem.equalsIgnoreCase(getResources().getString(R.string.menu_item_settings))) {
					startActivity(new Intent(MainMenuActivity.this, mApp.getSettingsActivityClass()));
				} else if (selectedItem.equalsIgnoreCase(getResources().getString(R.string.menu_item_about))) {
					startActivity(new Intent(MainMenuActivity.this,
							de.braranex.wiatrack.activity.AboutActivity.class));
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		if (mApp.isShowAds()) {
			// The ad flag is read again here and may differ from the one read in onCreate, so
			// mBanner can be null even when ads are now on.
			if (mBanner != null) {
				mBanner.resume();
			}
		}
	}

	@Override
	protected void onPause() {
		if (mApp.isShowAds()) {
			if (mBanner != null) {
				mBanner.pause();
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mApp.isShowAds()) {
			if (mBanner != null) {
				mBanner.destroy();
			}
		}
		super.onDestroy();
	}
}
