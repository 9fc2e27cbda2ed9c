/*
 * Checks the tracking screen's start/stop button. Each test gets a fresh StandInServer, server
 * preferences pointing at it, and the app's tracking activity. pressWithPassword clicks the
 * button, types into the password prompt and confirms. The tests then look at recorded services
 * and dialogs to see whether tracking started, stopped or sent the user to the location settings.
 */
package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import de.braranex.wiatrack.traccar.activity.TrackingActivity;
import stubs.StandInServer;

/** The tracking screen: its start/stop button, password prompt and GPS-off dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class TrackingScreenTest {

	private WiatrackApplication app;
	private StandInServer server;
	private TrackingActivity screen;
	private Button button;

	@Before
	public void openScreen() throws Exception {
		app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		server = StandInServer.start(0);
		app.getPreferences().edit().putString("Server", "127.0.0.1").putString("Port", "" + server.getPort())
				.putString("SendEvery", "1").commit();
		// asSubclass throws ClassCastException if the app's tracking activity class is not a
		// TrackingActivity, which fails the setup early.
		screen = Robolectric.buildActivity(app.getTrackingActivityClass().asSubclass(TrackingActivity.class)).setup().get();
		button = screen.findViewById(R.id.StartStopService);
	}

	@After
	public void closeServer() {
		// Runs after each test, so every test gets its own server and port.
		server.close();
	}

	@Test
	public void passwordGuardsStartAndStop() throws Exception {
		app.getPreferences().edit().putString("Password", "secret").commit();
		assertEquals(app.getString(R.string.start_service), button.getText().toString());

		pressWithPassword("wrong");
		// The short wait gives any service start caused by the wrong password time to show up
		// before the test asserts that none did.
		Thread.sleep(200);
		assertNull(shadowOf(app).getNextStartedService());

		pressWithPassword("secret");
		// Created only after the correct password, when a service start has been recorded;
		// service.get() then returns the running instance.
		ServiceHost service = new ServiceHost(app);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.stop_service), button.getText().toString());

		pressWithPassword("wrong");
		// While the service runs, a wrong password must leave it running.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		pressWithPassword("secret");
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// After the service is destroyed, idling lets the screen apply its update, so the button
		// reads start again.
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.start_service), button.getText().toString());
	}

	@Test
	public void gpsOffOffersLocationSettingsInsteadOfStarting() {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider off, pressing start must show the enable-GPS dialog instead of
		// starting tracking.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(de.braranex.wiatrack.core.R.string.tracking_enablegpsreceiver_msg),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The dialog's positive button opens the system location source settings, and no service
		// start is recorded.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Clicks the button, enters password in the prompt and confirms, then idles the main looper so
	 * posted work runs. This assumes the prompt's view is the EditText itself.
	 */
	private void pressWithPassword(String password) {
		button.performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(password);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
