/*
 * Runs WialonBackgroundService under Robolectric against a StandInServer on a fresh loopback port
 * for each test. startServer writes the address before each test. startService adds the Protocol
 * setting and starts the service, and startWialonIps also waits for the login carrying the
 * configured Id. simulateFix feeds a GPS location through the shadow LocationManager. Results are
 * read from the server's recorded messages, the app's database and the shadow NotificationManager,
 * and waitFor is shared with MessagesTest.
 */
package de.braranex.wiatrack.wialon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.traccar.ShadowGpsStatusLocationManager;
import de.braranex.wiatrack.wialon.service.WialonBackgroundService;
import stubs.StandInServer;

/**
 * The wialon layer's own service, started directly, against the stand-in server: Wialon IPS
 * login, data (also when the trace file can't be written) and incoming text messages; a #UC# remote
 * configuration imported only with RemoteControl on; Protocol "1" speaks the retranslator
 * protocol instead and, after a broken connection, does not resend what was acknowledged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class WialonServiceTest {

	private StandInServer server;
	private WiatrackApplication app;
	private ServiceController<WialonBackgroundService> service;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0);
		app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		// commit stores the address synchronously, before any service started later in the test
		// reads it.
		app.getPreferences().edit().putString("Server", "127.0.0.1").putString("Port", "" + server.getPort()).commit();
	}

	/** Starts the service with the given Protocol setting. */
	private void startService(String protocol) {
		app.getPreferences().edit().putString("Protocol", protocol).commit();
		service = Robolectric.buildService(WialonBackgroundService.class).create().startCommand(0, 1);
	}

	private void startWialonIps() throws InterruptedException {
		startService("0");
		// The login must carry the Id preference followed by ';'; with no Id set, the expected
		// text is #L#; alone.
		assertNotNull(server.awaitMessage("WialonIPS: #L#" + app.getPreferences().getString("Id", "") + ";", 10000));
	}

	@After
	public void stopServiceAndServer() {
		if (service != null) {
			service.get().setStopImmediately(true);
			service.destroy();
		}
		// In the retranslator test this is the second server started there, because the field is
		// replaced after the first one is closed.
		server.close();
	}

	@Test
	public void logsInSendsDataAndStoresIncomingTextMessage() throws Exception {
		startWialonIps();
		simulateFix();

		String data = server.awaitMessage("WialonIPS: #SD#", 15000);
		assertNotNull(data);
		// Degrees and minutes: 52.5° is 52°30', written 5230.0 N, and 13.25° is 13°15', written
		// 01315.0 E with three degree digits.
		assertTrue(data, data.contains(";5230.0;N;01315.0;E;"));
		waitFor(() -> app.getDbHelper().countUnsentLocations() == 0);

		// 1 means exactly one open Wialon IPS connection got the line.
		assertEquals(1, server.send("#M#Hello driver"));
		waitFor(() -> incomingMessages().size() == 1);
		assertEquals("Hello driver", incomingMessages().get(0).getMessageText());
		// The notification's id is the resource id R.string.new_message_notification.
		assertNotNull(shadowOf(notificationManager()).getNotification(R.string.new_message_notification));

		server.send("#M#15.10|16.20|From: Vater||Meine Position");
		waitFor(() -> incomingMessages().size() == 2);
		// Of the pipe-separated fields, the first two are left out, and the empty field between
		// the last two becomes a line break.
		assertEquals("From: Vater\nMeine Position", incomingMessages().get(1).getMessageText());
	}

	@Test
	public void fixIsSentWhenTheTraceFileCannotBeWritten() throws Exception {
		// A directory made at the trace file's path keeps that file from being opened for writing;
		// the fix must still reach the server.
		new File(Environment.getExternalStorageDirectory(), app.getServiceFilesDirectory() + "/trace.txt").mkdirs();
		startWialonIps();
		simulateFix();
		assertNotNull(server.awaitMessage("WialonIPS: #SD#", 15000));
	}

	@Test
	public void remoteConfigurationIsImportedOnlyWithRemoteControlOn() throws Exception {
		startWialonIps();
		server.send("#UC#\r\nSendEvery=30");
		waitFor(() -> shadowOf(notificationManager()).getNotification(1) != null);
		assertEquals(app.getString(R.string.remotecfgnotallowed_title), contentTitle(1));
		assertNull(app.getPreferences().getString("SendEvery", null));

		// Cleared so that the next wait sees only the notification raised by the second #UC#.
		notificationManager().cancelAll();
		app.getPreferences().edit().putBoolean("RemoteControl", true).commit();
		server.send("#UC#\r\nSendEvery=30");
		waitFor(() -> shadowOf(notificationManager()).getNotification(1) != null);
		assertEquals(app.getString(R.string.remotecfg_title), contentTitle(1));
		assertEquals("30", app.getPreferences().getString("SendEvery", null));
	}

	@Test
	public void protocolOneSpeaksRetranslatorAndResendsNoAcknowledgedFix() throws Exception {
		app.getPreferences().edit().putString("SendEvery", "1").commit();
		startService("1");
		simulateFix();
		String packet = server.awaitMessage("Retranslator: id=" + app.getPreferences().getString("Id", ""), 15000);
		assertNotNull(packet);
		// The posinfo block puts longitude first, 13.25, then latitude 52.5.
		assertTrue(packet, packet.contains("posinfo=lon:13.25,lat:52.5"));
		// the stand-in records the packet before it answers: the break comes after the answer is read
		waitFor(() -> app.getPositionSentAt() > 0);

		// The connection breaks; after reconnecting the acknowledged fix's own time is not sent again.
		String fixTime = packet.substring(packet.indexOf(" time="), packet.indexOf(" flags="));
		int port = server.getPort();
		server.close();
		// the closed port is bound again once the old acceptor has let go of it
		for (int i = 0; ; i++) {
			try {
				server = StandInServer.start(port);
				break;
			} catch (java.net.BindException e) {
				// Up to 51 attempts 100 ms apart, about 5 s, before the BindException fails the
				// test.
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
		// The new server has recorded nothing yet, so this is the first retranslator packet after
		// reconnecting, and it must not carry the acknowledged fix's time field.
		String afterError = server.awaitMessage("Retranslator: id=", 20000);
		assertNotNull(afterError);
		assertFalse(afterError, afterError.contains(fixTime));
	}

	private void simulateFix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.25);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// The shadow hands the fix to registered listeners; idling the main looper runs any
		// callbacks that were posted.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String contentTitle(int id) {
		// Prefixing "" turns a missing title into the text null.
		return "" + shadowOf(notificationManager()).getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE);
	}

	private List<Message> incomingMessages() {
		List<Message> messages = app.getDbHelper().getAll(false);
		// Keeps only incoming rows, in the order getAll returns them.
		messages.removeIf(m -> !m.isIncoming());
		return messages;
	}

	/** Waits up to 15 s (the service's loop runs every 3 s). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		// The condition is checked before the clock, so one that is already true returns at once;
		// otherwise each round runs the main looper and sleeps 100 ms, giving about 150 rounds
		// before the timed out failure.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
	}
}
