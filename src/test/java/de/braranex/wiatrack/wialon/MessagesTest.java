/*
 * Drives MessagesActivity, HistoryActivity and ImageActivity under Robolectric while a
 * WialonBackgroundService speaks Wialon IPS to a StandInServer on 127.0.0.1. Tests that need the
 * connection call startService first. It stores the address and Protocol "0", starts the service,
 * then waits for the #L# login and for the protocol to be ready for messaging;
 * stopServiceAndServer ends what it started. Work done on the service's side is polled with
 * WialonServiceTest.waitFor, which also runs the main looper between checks.
 */
package de.braranex.wiatrack.wialon;

import static de.braranex.wiatrack.wialon.WialonServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.traccar.ShadowGpsStatusLocationManager;
import de.braranex.wiatrack.wialon.activity.HistoryActivity;
import de.braranex.wiatrack.wialon.activity.ImageActivity;
import de.braranex.wiatrack.wialon.activity.MessagesActivity;
import de.braranex.wiatrack.wialon.service.WialonBackgroundService;
import stubs.StandInServer;

/**
 * The Messages screen with the Wialon IPS service running against the stand-in server:
 * an incoming message is listed, a typed one is sent through the protocol and acknowledged, the
 * close button deletes it; without a running service the send is refused and the text kept. A
 * recreated screen takes the old one's place as the protocol's listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class MessagesTest {

	private StandInServer server;
	private ServiceController<WialonBackgroundService> service;

	@After
	public void stopServiceAndServer() {
		// Null in a test that never started the service, or after the first test has stopped it
		// itself, so it is not destroyed twice.
		if (service != null) {
			service.get().setStopImmediately(true);
			service.destroy();
		}
		if (server != null) {
			server.close();
		}
	}

	@Test
	public void screenListsSendsAndDeletesMessages() throws Exception {
		WiatrackApplication app = startService();

		MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.ListView_Messages);
		// send reaches only open Wialon IPS connections, and startService has made sure of one by
		// waiting for the login.
		server.send("#M#Where are you?");
		waitFor(() -> list.getAdapter().getCount() == 1);

		EditText field = screen.findViewById(R.id.EditText_NewMessage);
		field.setText("On my way");
		screen.findViewById(R.id.SendButton).performClick();
		// The field is cleared and the outgoing row listed as soon as Send is clicked, before the
		// server has answered; only the delivery and the sent flag are waited for.
		assertEquals("", field.getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		assertNotNull(server.awaitMessage("WialonIPS: #M#On my way", 10000));
		// The server answers each #M# line with #AM#1; the stored outgoing row's sent flag is
		// polled because that answer arrives asynchronously.
		waitFor(() -> outgoing(app.getDbHelper().getAll(false)).isSent());

		// populateItems creates the row views so getChildAt works; index 1 is the outgoing
		// message, listed after the incoming one.
		shadowOf(list).populateItems();
		list.getChildAt(1).findViewById(R.id.close_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the deletion finish, leaving one row on screen and one in
		// the database.
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, app.getDbHelper().getAll(false).size());

		shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.history_menu_item, 0);
		// Robolectric only records the started intent, so the history screen is built from it here
		// and must show the one remaining message.
		Intent history = shadowOf(screen).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		HistoryActivity historyScreen = Robolectric.buildActivity(HistoryActivity.class, history).setup().get();
		assertEquals(1, ((ListView) historyScreen.findViewById(R.id.ListView_Messages)).getAdapter().getCount());

		service.get().setStopImmediately(true);
		service.destroy();
		service = null;
		field.setText("Anyone there?");
		screen.findViewById(R.id.SendButton).performClick();
		// With no service running, Send keeps the typed text, stores nothing and shows the
		// messaging_not_possible dialog.
		assertEquals("Anyone there?", field.getText().toString());
		assertEquals(1, app.getDbHelper().getAll(false).size());
		assertEquals(app.getString(R.string.messaging_not_possible),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void recreatedScreenReplacesTheOldOneAsListener() throws Exception {
		WiatrackApplication app = startService();
		ActivityController<MessagesActivity> screen = Robolectric.buildActivity(MessagesActivity.class).setup();
		ListView old = screen.get().findViewById(R.id.ListView_Messages);
		// recreate destroys the first activity and builds a new one; the old list is kept to prove
		// it receives nothing afterwards.
		ListView list = screen.recreate().get().findViewById(R.id.ListView_Messages);

		server.send("#M#Where are you?");
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The old list stays empty, and destroying the new screen clears the application's
		// reference, so only one screen is the listener at a time.
		assertEquals(0, old.getAdapter().getCount());
		screen.destroy();
		assertNull(app.getMessagesActivity());
	}

	@Test
	public void tappedThumbnailOpensTheImageScreen() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		File png = new File(app.getImagesDirName(), "photo.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 30 × 20 PNG written into the app's images directory serves as both the image and
			// the thumbnail of the stored message.
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Message message = new Message("", "A photo", System.currentTimeMillis(), false, false, true, 0);
		message.setImage(Uri.fromFile(png));
		message.setThumbnail(Uri.fromFile(png));
		app.getDbHelper().insert(message);

		MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.ListView_Messages);
		shadowOf(list).populateItems();
		// Checked before the tap and again after the image screen has loaded, so a file left open
		// by either the thumbnail or the full image fails the test.
		assertFalse(isOpen(png));
		list.getChildAt(0).findViewById(R.id.message_image).performClick();
		Intent image = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
		ImageActivity imageScreen = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
		ImageView shown = (ImageView) ((ViewGroup) imageScreen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(30, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		assertFalse(isOpen(png));
	}

	/** Runs the Wialon IPS service against a new stand-in until it is logged in and ready. */
	private WiatrackApplication startService() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		server = StandInServer.start(0);
		// The port is stored as a string; commit writes synchronously, so the values are in place
		// before the service is created.
		app.getPreferences().edit().putString("Server", "127.0.0.1").putString("Port", "" + server.getPort())
				.putString("Protocol", "0").commit();
		service = Robolectric.buildService(WialonBackgroundService.class).create().startCommand(0, 1);
		// awaitMessage matches by substring, so any #L# login counts, whatever id follows it.
		assertNotNull(server.awaitMessage("WialonIPS: #L#", 10000));
		waitFor(() -> app.getProtocol().isReadyForMessaging());
		return app;
	}

	/** Whether this process holds the file open, as /proc/self/fd tells. */
	private static boolean isOpen(File file) throws IOException {
		// Each entry under /proc/self/fd links to one open descriptor, and getCanonicalFile
		// resolves it to the file; this needs a Linux-style /proc.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
				return true;
			}
		}
		return false;
	}

	private static Message outgoing(List<Message> messages) {
		// Changes the given list in place; the first entry that is not incoming is returned, and
		// get(0) throws when there is none.
		messages.removeIf(Message::isIncoming);
		return messages.get(0);
	}
}
