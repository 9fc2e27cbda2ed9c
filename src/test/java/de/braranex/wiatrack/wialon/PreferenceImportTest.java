/*
 * Calls WiatrackApplication's two import methods directly, with no service running, and reads the
 * results back from the app's preferences.
 */
package de.braranex.wiatrack.wialon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Preference import: a known key is stored with its registered type, an unknown key is
 * refused and not stored.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceImportTest {

	@Test
	public void importStoresKnownKeysWithTheirTypeAndRefusesUnknownOnes() {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		Properties properties = new Properties();
		properties.setProperty("SendEvery", "30");
		assertTrue(app.importPropertiesToPreferences(properties));
		assertEquals("30", app.getPreferences().getString("SendEvery", null));

		// Given as the text TRUE yet read back with getBoolean, so the import converts the value
		// by the key's registered type.
		assertTrue(app.importPreference("RemoteControl", "TRUE"));
		assertTrue(app.getPreferences().getBoolean("RemoteControl", false));

		// An unknown key gives false and leaves no entry behind.
		assertFalse(app.importPreference("NoSuchSetting", "1"));
		assertFalse(app.getPreferences().contains("NoSuchSetting"));
	}
}
