package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import de.braranex.wiatrack.activity.SOSButtonSettingsActivity;
import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.traccar.activity.MainMenuActivity;
import de.braranex.wiatrack.traccar.activity.OBDActivity;
import de.braranex.wiatrack.traccar.activity.PrivacyPolicyActivity;
import de.braranex.wiatrack.traccar.activity.settings.AboutSettingsActivity;
import de.braranex.wiatrack.traccar.activity.settings.AccelerometerSettingsActivity;
import de.braranex.wiatrack.traccar.activity.settings.AdvancedSettingsActivity;
import stubs.StandInServer;

/**
 * Settings: what a user edits on the Settings screen is what the service uses, the
 * sub-screens open from it, and the SOS button screen shows its values as summaries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class SettingsTest {

	@Test
	public void settingsEditedOnTheScreenAreWhatTheServiceUses() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		// An earlier choice of OsmAnd, which the user turns back to Traccar on the screen.
		app.getPreferences().edit().putString("Protocol", "OSMAnd").commit();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		ListView items = menu.findViewById(R.id.ListView_Menu);
		shadowOf(items).populateItems();
		// Item position 1 on the main menu is the one that opens Settings; the click passes that
		// row's view.
		items.performItemClick(items.getChildAt(1), 1, 1);
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		// The Settings screen is built from the intent the menu started.
		PreferenceActivity settings = open(SettingsActivity.class, started);

		try (StandInServer server = StandInServer.start(0)) {
			ListPreference protocol = (ListPreference) settings.findPreference("Protocol");
			// The stored value "OSMAnd" shows as "OsmAnd", because the summary is the entry label,
			// not the stored value.
			assertEquals("OsmAnd", protocol.getSummary().toString());
			// choose() selects by stored value, here "Traccar".
			choose(settings, protocol, "Traccar");
			type(settings, "Server", "127.0.0.1");
			type(settings, "Port", "" + server.getPort());
			type(settings, "Id", "screen4711");

			app.startService();
			// Waits for the start request the app sends from its own thread and runs the service
			// it names.
			ServiceController<? extends Service> service = followStartedService(app);
			try {
				assertNotNull(server.awaitMessage("$PGID,screen4711*", 10000));
			} finally {
				service.destroy();
			}
		}
	}

	@Test
	public void subScreensOpenFromSettings() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		PreferenceActivity settings = open(SettingsActivity.class, null);
		Class<?>[] subScreens = { AccelerometerSettingsActivity.class, SOSButtonSettingsActivity.class,
				OBDActivity.class, AdvancedSettingsActivity.class, PrivacyPolicyActivity.class,
				AboutSettingsActivity.class };
		for (Class<?> subScreen : subScreens) {
			Preference entry = null;
			// Rows are read from the list adapter, so only shown preferences count, and the last
			// one whose intent names the sub-screen is kept.
			for (Preference p : preferences(settings)) {
				if (p.getIntent() != null && subScreen.getName().equals(p.getIntent().getComponent().getClassName())) {
					entry = p;
				}
			}
			assertNotNull(subScreen.getName(), entry);
			click(settings, entry);
			Intent intent = shadowOf(settings).getNextStartedActivity();
			assertEquals(subScreen.getName(), intent.getComponent().getClassName());
			// Each sub-screen is built from the intent the click started.
			Activity screen = Robolectric.buildActivity(subScreen.asSubclass(Activity.class), intent).setup().get();
			ShadowLooper.idleMainLooper();
			if (screen instanceof AccelerometerSettingsActivity) {
				assertNotNull(((PreferenceActivity) screen).findPreference("AccelerometerThreshold"));
			}
			if (screen instanceof PrivacyPolicyActivity) {
				// The WebView must have loaded the asset named by the string resource, and reading
				// one byte shows that the asset exists and is not empty.
				String url = shadowOf((WebView) screen.findViewById(R.id.privacy_policy_text)).getLastLoadedUrl();
				String asset = app.getString(R.string.privacy_policy_file);
				assertEquals("file:///android_asset/" + asset, url);
				try (InputStream in = app.getAssets().open(asset)) {
					assertTrue(in.read() >= 0);
				}
			}
		}
	}

	@Test
	public void sosButtonSummariesShowAndFollowValues() {
		PreferenceActivity sos = open(SOSButtonSettingsActivity.class, null);
		// Before any edit the summaries show the defaults, "5" and "Integer".
		assertEquals("5", sos.findPreference("SOSDelay").getSummary().toString());
		ListPreference type = (ListPreference) sos.findPreference("SOSParameterType");
		assertEquals("Integer", type.getSummary().toString());

		type(sos, "SOSDelay", "12");
		// The stored value "3" has the entry label "String", which the summary then shows.
		choose(sos, type, "3");
		assertEquals("12", sos.findPreference("SOSDelay").getSummary().toString());
		assertEquals("String", type.getSummary().toString());
	}

	private static PreferenceActivity open(Class<? extends PreferenceActivity> screen, Intent intent) {
		PreferenceActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// The preferences are bound to the list by a posted message.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The user's tap on a preference's row (the screen goes by the position, not the row's view). */
	static void click(PreferenceActivity screen, Preference preference) {
		// The screen goes by position, so a null view is passed; if the preference has no row, an
		// AssertionError names it.
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("not on the screen: " + preference);
	}

	private static Iterable<Preference> preferences(PreferenceActivity screen) {
		java.util.List<Preference> all = new java.util.ArrayList<>();
		ListAdapter adapter = screen.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every adapter item is cast to Preference, so each row the list shows must be one.
			all.add((Preference) adapter.getItem(i));
		}
		return all;
	}

	/** Taps a text preference, types the text into its dialog and confirms with OK. */
	private static void type(PreferenceActivity screen, String key, String text) {
		EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
		click(screen, preference);
		// The dialog is fetched first; the text goes into the preference's own EditText, which the
		// OK button then stores.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		preference.getEditText().setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a list preference and picks the entry of the given stored value in its dialog. */
	private static void choose(PreferenceActivity screen, ListPreference preference, String value) {
		click(screen, preference);
		// findIndexOfValue gives the position of the stored value in the entries; -1 fails the
		// assertion with the value as its message.
		int index = preference.findIndexOfValue(value);
		assertTrue(value, index >= 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	/** The app starts its service from a thread of its own: this waits for that start and runs it. */
	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> followStartedService(WiatrackApplication app) throws Exception {
		Intent intent = null;
		// Up to 1000 rounds of 10 ms, about 10 s, for the start request; the service class is then
		// loaded by the intent's component name and given one start command.
		for (int i = 0; i < 1000 && intent == null; i++) {
			intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				Thread.sleep(10);
			}
		}
		assertNotNull("service not started", intent);
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}
}
