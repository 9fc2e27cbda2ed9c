package de.braranex.wiatrack.wialon.activity;

import android.app.Activity;

/**
 * Base of the main menu of each edition.
 */
public class MainMenuActivity extends Activity
{
}
