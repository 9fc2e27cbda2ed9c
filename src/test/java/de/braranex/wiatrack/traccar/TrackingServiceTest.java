/*
 * Checks the running tracking service. Each test starts the service with the server preferences
 * set and takes the instance through ServiceHost, and after each test that instance is destroyed
 * and the server closed. The tests check what a running service holds, what its notification
 * action and pause do, and where a new-message notification leads.
 */
package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evernote.android.job.JobManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import de.braranex.wiatrack.receiver.WiatrackBroadcastReceiver;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.KeepAliveServiceJob;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.traccar.protocol.traccar.TraccarProtocol;
import stubs.StandInServer;

/** The tracking service: started by the app, in the foreground, stopped or paused from its notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class TrackingServiceTest {

	private WiatrackApplication app;
	private StandInServer server;
	private ServiceHost service;

	@Before
	public void startService() throws Exception {
		app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		server = StandInServer.start(0);
		app.getPreferences().edit().putString("Server", "127.0.0.1").putString("Port", "" + server.getPort())
				.putString("SendEvery", "1").commit();
		app.startService();
		service = new ServiceHost(app);
	}

	@After
	public void stopService() throws Exception {
		service.destroy();
		server.close();
	}

	@Test
	public void runsInForegroundWithProtocolUntilItsStopActionIsPressed() throws Exception {
		// Start-up must have chosen TraccarProtocol, registered the service with the app, taken a
		// wake lock and scheduled exactly one keep-alive job.
		assertTrue(app.getProtocol() instanceof TraccarProtocol);
		assertEquals(service.get(), app.getBackgroundService());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, JobManager.instance().getAllJobRequestsForTag(KeepAliveServiceJob.TAG).size());
		// The login line arriving proves the protocol actually reached the server.
		assertNotNull(server.awaitMessage("$PGID", 5000));

		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(BackgroundService.NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
		assertEquals(app.getString(R.string.wiatrack_service_started), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The first action on the foreground notification is stop, and its pending intent targets
		// WiatrackBroadcastReceiver.
		Notification.Action stop = notification.actions[0];
		assertEquals(app.getString(R.string.stop), stop.title.toString());
		assertEquals(WiatrackBroadcastReceiver.class.getName(),
				shadowOf(stop.actionIntent).getSavedIntent().getComponent().getClassName());

		// Sending the action's intent and idling runs the receiver. The service then stops itself,
		// every job request is cancelled and no notification is left.
		stop.actionIntent.send();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(JobManager.instance().getAllJobRequests().isEmpty());
		assertEquals(0, shadowOf(notificationManager()).size());
	}

	@Test
	public void pauseStopsServiceAndOffersRestart() throws Exception {
		app.pauseService();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Pausing stops the service but posts a notification under the same NOTIFICATION_ID, now
		// titled paused, whose first action carries the start action.
		Notification paused = shadowOf(notificationManager()).getNotification(BackgroundService.NOTIFICATION_ID);
		assertEquals(app.getString(R.string.wiatrack_service_paused), paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getAction(WiatrackApplication.ACTION_NAME_START),
				shadowOf(paused.actions[0].actionIntent).getSavedIntent().getAction());
	}

	@Test
	public void newMessageNotificationOpensTheMessageList() {
		((TraccarProtocol) app.getProtocol()).notifyListener(new ProtocolEvent(ProtocolEvent.TYPE_INCOMING_TEXTMESSAGE, null));
		// The new-message notification uses the string resource id as its notification id, and its
		// content intent opens the app's messages activity.
		Notification message = shadowOf(notificationManager()).getNotification(R.string.new_message_notification);
		assertEquals(app.getMessagesActivityClass().getName(),
				shadowOf(message.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
