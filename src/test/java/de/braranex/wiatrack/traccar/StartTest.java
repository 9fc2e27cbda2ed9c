/*
 * Checks start-up by driving the launcher intent through the splash screen into the main menu,
 * then clicking two menu items and checking which screens they open. classOf turns each recorded
 * intent into an activity class so the test can build it. clickItem clicks a row and builds the
 * screen that the click started. The test also prints the menu's items.
 */
package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.braranex.wiatrack.activity.AboutActivity;
import de.braranex.wiatrack.activity.HelpActivity;
import de.braranex.wiatrack.activity.SplashActivity;
import de.braranex.wiatrack.traccar.activity.MainMenuActivity;

/**
 * The start: the launcher leads to the main menu, whose items open their screens.
 * README's start command runs this class; it prints the main menu's items.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherLeadsToMainMenuWhoseItemsOpenTheirScreens() {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher activity is built from the class the package manager names, so the test
		// follows the manifest instead of naming the splash class itself.
		Activity splash = Robolectric.buildActivity(classOf(launch), launch).setup().get();
		// The main looper is advanced by SPLASH_MILLIS so that work the splash posts with that
		// delay runs; before that the splash would not be finishing.
		ShadowLooper.idleMainLooper(SplashActivity.SPLASH_MILLIS, TimeUnit.MILLISECONDS);
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());

		// The menu is built from the intent the splash started, so any extras it carries reach the
		// menu as they would on a device.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
		ListView list = menu.findViewById(R.id.ListView_Menu);
		assertEquals(4, list.getAdapter().getCount());
		System.out.println("Main menu:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}
		assertEquals(app.getString(R.string.menu_item_track), list.getAdapter().getItem(0));

		assertEquals(HelpActivity.class.getName(), clickItem(menu, list, 2).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), clickItem(menu, list, 3).getComponent().getClassName());
	}

	/**
	 * Clicks the row at position and returns the intent it started. That screen is also built and
	 * set up, so a crash while creating it fails the test.
	 */
	private static Intent clickItem(Activity menu, ListView list, int position) {
		// Robolectric creates the list's child views only when asked; without this,
		// getChildAt(position) would return null.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, position);
		Intent started = shadowOf(menu).getNextStartedActivity();
		Robolectric.buildActivity(classOf(started), started).setup();
		return started;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// The unchecked cast only holds for classes that are activities. A class name that
			// cannot be loaded becomes an AssertionError, so the test fails instead of declaring a
			// checked exception.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
