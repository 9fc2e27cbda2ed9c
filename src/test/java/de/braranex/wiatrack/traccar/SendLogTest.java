/*
 * Drives the Advanced settings screen through SettingsTest.click. The first click comes with no
 * log or trace file and expects a toast and no started activity; the second comes with both files
 * written and expects a chooser. The zip's URI is resolved through the app's content provider to
 * find the file's name and size. The zip is then opened to check that it holds exactly the two
 * files with their text. The result can come later than the click, so each wait polls up to 1000
 * times, sleeping 10 ms and idling the main looper in each round.
 */
package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.braranex.wiatrack.traccar.activity.settings.AdvancedSettingsActivity;

/**
 * Send log: Advanced settings' "sendlog" zips the log and trace files and hands the zip to
 * the e-mail chooser; without either file it reports that zipping is impossible.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogTest {

	@Test
	public void sendLogHandsZipOfLogAndTraceToChooserOrReportsImpossible() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		File dir = new File(app.getExternalFilesDir(null), app.getServiceFilesDirectory());
		File log = new File(dir, "log.txt");
		File trace = new File(dir, "trace.txt");
		// Deleting both files makes the first click find neither, whatever an earlier test left
		// behind.
		log.delete();
		trace.delete();
		PreferenceActivity advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		SettingsTest.click(advanced, advanced.findPreference("sendlog"));
		String impossible = app.getString(de.braranex.wiatrack.core.R.string.compressing_impossible);
		// Up to 1000 rounds of 10 ms with the main looper idled, about 10 s, for the toast to
		// appear.
		for (int i = 0; i < 1000 && !impossible.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(impossible, ShadowToast.getTextOfLatestToast());
		// No chooser may have been started when zipping was impossible.
		assertNull(shadowOf(advanced).getNextStartedActivity());

		// mkdirs() creates the directory in case a fresh environment lacks it.
		dir.mkdirs();
		write(log, "log line");
		write(trace, "trace line");
		SettingsTest.click(advanced, advanced.findPreference("sendlog"));
		Intent chooser = null;
		for (int i = 0; i < 1000 && chooser == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
			// getNextStartedActivity() removes the intent it returns, so the first non-null intent
			// is the one kept.
			chooser = shadowOf(advanced).getNextStartedActivity();
		}
		assertNotNull("no chooser started", chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The zip is shared under the app's own provider authority, with read permission granted
		// to whoever receives it.
		assertEquals(app.getPackageName() + ".logfileprovider", zip.getAuthority());
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		File zipFile;
		try (Cursor provided = app.getContentResolver().query(zip, null, null, null, null)) {
			assertTrue(provided.moveToFirst());
			// The provider's display name locates the zip in the same directory, and the size the
			// provider reports must equal that file's length.
			zipFile = new File(dir, provided.getString(provided.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			assertEquals(zipFile.length(), provided.getLong(provided.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		}
		Map<String, String> entries = new HashMap<>();
		try (ZipFile in = new ZipFile(zipFile)) {
			for (ZipEntry entry : Collections.list(in.entries())) {
				entries.put(entry.getName(), read(in.getInputStream(entry)));
			}
		}
		assertEquals("log line", entries.get("log.txt"));
		assertEquals("trace line", entries.get("trace.txt"));
		// Exactly two entries, so nothing else was added to the zip.
		assertEquals(2, entries.size());
	}

	private static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		// Reads 256 bytes at a time until read() returns -1, then decodes all the bytes as UTF-8
		// at once so no character is split across reads.
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}
}
