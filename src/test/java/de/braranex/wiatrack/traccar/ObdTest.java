package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.obd.OBDHelper;
import de.braranex.wiatrack.obd.command.OBDCommandList;
import de.braranex.wiatrack.obd.thread.ConnectorThread;
import de.braranex.wiatrack.obd.thread.ReaderThread;
import de.braranex.wiatrack.traccar.activity.OBDActivity;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;
import stubs.Elm327StandIn;
import stubs.StandInServer;

/**
 * OBD-II: with UseOBD and an adapter address the tracking service reads the ELM327
 * stand-in; the values reach the OBD screen and ride on saved locations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class ObdTest {

	private StandInServer mServer;
	private ServiceController<TraccarBackgroundService> mService;

	@After
	public void tearDown() throws Exception {
		if (mService != null) {
			// The helper is fetched while the service is still alive; after destroy() its reader
			// gets up to 5 s to end.
			OBDHelper helper = mService.get().getOBDHelper();
			mService.destroy();
			if (helper.getReaderThread() != null) {
				helper.getReaderThread().join(5000);
			}
		}
		if (mServer != null) {
			mServer.close();
		}
	}

	@Test
	public void serviceReadsTheAdapterOntoTheScreenAndSavedLocations() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		startReader(app);
		OBDHelper helper = mService.get().getOBDHelper();

		Hashtable<String, LocationParameter> values = helper.getLastOBDValues();
		// Polls every 20 ms for up to 5 s until the helper holds at least 16 values; 16 is the
		// screen's row count with every setting on, since 14 rows remain in
		// screenFollowsTheSettings after two are switched off.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
				&& (values == null || values.size() < 16); values = helper.getLastOBDValues()) {
			Thread.sleep(20);
		}
		assertNotNull(values);
		assertEquals("1726RPM", values.get("Engine RPM").getValue());
		// the stand-in's car does not report engine fuel rate: the adapter says NO DATA
		assertEquals("NODATA", values.get("Fuel Consumption Rate").getValue());
		// the reader runs in the background
		assertEquals(Process.THREAD_PRIORITY_BACKGROUND, Process.getThreadPriority((int) helper.getReaderThread().getId()));

		// The screen is built after the values exist, and its rows are found by the same names
		// that key the value table.
		OBDActivity screen = Robolectric.buildActivity(OBDActivity.class).setup().get();
		TextView rpm = screen.findViewById(R.id.container).findViewWithTag("Engine RPM");
		// Idles the main looper every 20 ms, for up to 5 s, until the row shows the value that was
		// read.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
				&& !"1726RPM".contentEquals(rpm.getText()); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("1726RPM", rpm.getText().toString());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.52);
		fix.setLongitude(13.40);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// Idling the main looper delivers the fix, and exactly one location must then be saved.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		List<WiaTrackerLocation> saved = app.getDbHelper().getAllLocations();
		assertEquals(1, saved.size());
		// while ads show, one OBD value rides on each location
		int obdParams = 0;
		// Counts the saved parameters whose names are OBD value names; each must equal the value
		// just read, and exactly one is expected.
		for (LocationParameter param : saved.get(0).getParameters().values()) {
			if (values.containsKey(param.getName())) {
				obdParams++;
				assertEquals(values.get(param.getName()).getValue(), param.getValue());
			}
		}
		assertEquals(1, obdParams);
	}

	@Test
	public void changedObdSettingEndsTheRunningReader() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		ReaderThread reader = startReader(app);
		app.getPreferences().edit().putString("obd_update_period_preference", "2").commit();
		new Elm327StandIn(connectedSocket(mService.get().getOBDHelper())).start();
		reader.join(5000);
		assertFalse(reader.isAlive());
	}

	@Test
	public void lostAdapterEndsItsReaderBeforeTheReconnect() throws Exception {
		ReaderThread reader = startReader((WiatrackApplication) RuntimeEnvironment.getApplication());
		OBDHelper helper = mService.get().getOBDHelper();
		ConnectorThread lost = helper.getConnectorThread();
		// the adapter is switched off: it neither takes nor sends anything more
		shadowOf(lost.getSocket()).getOutputStreamSink().close();
		shadowOf(lost.getSocket()).getInputStreamFeeder().close();
		// The loop body is empty: each round sleeps 20 ms, for up to 5 s, until the helper holds a
		// different connector thread.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
				&& helper.getConnectorThread() == lost; Thread.sleep(20)) {
		}
		// The new connection is answered so the reconnect can complete; the lost connection's
		// reader must be gone within 5 s.
		new Elm327StandIn(connectedSocket(helper)).start();
		reader.join(5000);
		assertFalse(reader.isAlive());
	}

	/** Starts the service with OBD on the stand-in adapter and returns the reader once it exists. */
	private ReaderThread startReader(WiatrackApplication app) throws Exception {
		// Port 0 lets the system pick a free port, which the Port preference then carries.
		mServer = StandInServer.start(0);
		app.getPreferences().edit().putString("Server", "127.0.0.1").putString("Port", "" + mServer.getPort())
				.putBoolean("UseOBD", true).putString("bluetooth_list_preference", "00:0D:18:3A:67:89")
				.putString("obd_update_period_preference", "1").commit();
		// Bluetooth is switched on in the shadow adapter before the service is created.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Only create() is called; the connector and reader threads that the code below waits for
		// come from creation alone.
		mService = Robolectric.buildService(TraccarBackgroundService.class).create();
		OBDHelper helper = mService.get().getOBDHelper();
		new Elm327StandIn(connectedSocket(helper)).start();
		// Sleeps 20 ms per round for up to 5 s until a reader thread exists; if none appears in
		// time, null is returned.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
				&& helper.getReaderThread() == null; Thread.sleep(20)) {
		}
		return helper.getReaderThread();
	}

	@Test
	public void screenFollowsTheSettings() {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getPreferences();
		prefs.edit().putBoolean("ENGINE_RPM", false).putBoolean("DTACC", false).commit();

		OBDActivity screen = Robolectric.buildActivity(OBDActivity.class).setup().get();
		LinearLayout rows = screen.findViewById(R.id.container);
		// Of the 16 rows, two are switched off, leaving 14; the rows are tagged with the names
		// they show.
		assertEquals(14, rows.getChildCount());
		assertNull(rows.findViewWithTag("Engine RPM"));
		assertNull(rows.findViewWithTag("Distance since codes cleared"));
		assertNotNull(rows.findViewWithTag("Vehicle Speed"));
		// UseOBD is not set yet, so the screen's dialog says OBD is off.
		assertWarning(app.getString(R.string.obd_disabled));

		// With UseOBD on but no adapter address in bluetooth_list_preference, the warning becomes
		// the empty-device message.
		prefs.edit().putBoolean("UseOBD", true).commit();
		Robolectric.buildActivity(OBDActivity.class).setup();
		assertWarning(app.getString(R.string.obd_device_empty));

		SharedPreferences.Editor allOff = prefs.edit();
		for (String key : new String[] { "AIR_INTAKE_TEMP", "AMBIENT_AIR_TEMP", "ENGINE_COOLANT_TEMP",
				"BAROMETRIC_PRESSURE", "FUEL_PRESSURE", "INTAKE_MANIFOLD_PRESSURE", "ENGINE_LOAD", "ENGINE_RUNTIME",
				"SPEED", "THROTTLE_POS", "FUEL_LEVEL", "FUEL_TYPE", "FUEL_CONSUMPTION_RATE", "TIMING_ADVANCE" }) {
			allOff.putBoolean(key, false);
		}
		allOff.commit();
		// ENGINE_RPM and DTACC are already off, and these 14 keys switch off the rest, so no
		// command remains.
		assertTrue(OBDCommandList.getCommands(prefs).isEmpty());
	}

	private static void assertWarning(String message) {
		// Reads the message view of the most recently shown dialog.
		View text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(message, ((TextView) text).getText().toString());
	}

	private static BluetoothSocket connectedSocket(OBDHelper helper) throws InterruptedException {
		// Polls every 20 ms for up to 5 s for a connected socket, reading the connector anew each
		// round because a reconnect replaces it.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			BluetoothSocket socket = helper.getConnectorThread().getSocket();
			if (socket != null && socket.isConnected()) {
				return socket;
			}
		}
		throw new AssertionError("the app did not connect to the adapter");
	}
}
