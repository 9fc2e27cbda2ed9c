/*
 * Deletes cached files older than a configured number of days. The directories cleaned are the
 * application's images directory, the public Downloads directory and a MyFavorite folder under the
 * app's external files directory. onHandleIntent runs on the IntentService worker thread and
 * decides whether to clean from the CleanCache preference or an "immediately" extra. It then
 * computes a cutoff time from the CleanCacheDelay preference and passes each directory to
 * cleanDir. cleanDir handles top-level files itself and uses cleanDirInternal to recurse into
 * subdirectories, removing those left empty; the top directory itself is kept.
 */
package de.braranex.wiatrack.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.util.WiatrackLog;

import java.io.File;
import java.util.Calendar;

/**
 * Handles cleaning of caches on the device. 
 *
 */
public class CacheCleanerService extends IntentService {

	/** Default constructor. */
	public CacheCleanerService() {
		// Names the worker thread.
		super("CacheCleanerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		WiatrackLog.logD("Starting CacheCleanerService");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		boolean doClean = sp.getBoolean("CleanCache", false);
		
		// The intent extra can force a run even when the preference is off.
		if (!doClean) {
			doClean = intent.getBooleanExtra("immediately", false);
		}
		
		if (doClean) {
			int delay = getDelayPreference(sp);
			
			WiatrackLog.logD("Removing all cache files older than " + delay + " days.");

			Calendar calendar = Calendar.getInstance();
			// Example: a delay of 7 moves the calendar back seven days, so files last modified
			// more than seven days ago are deleted; a delay of 0 puts the cutoff at now.
			calendar.add(Calendar.DATE, 0 - delay);
			long oldDate = calendar.getTimeInMillis();
			
			WiatrackApplication app = (WiatrackApplication) getApplication();
			
			String imagesDir = app.getImagesDirName();
			WiatrackLog.logD("Cleaning images directory " + imagesDir);
			cleanDir(new File(imagesDir), oldDate);
		
			File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			WiatrackLog.logD("Cleaning downloads directory " + downloadDir.getAbsolutePath());
			cleanDir(downloadDir, oldDate);

			File path = app.getExternalFilesDir(null);
			// Skipped when external storage is unavailable and the path is null.
			if (path != null) {
				String favoriteDir = path.getAbsolutePath() + "/MyFavorite";
				WiatrackLog.logD("Cleaning downloads directory " + favoriteDir);
				cleanDir(new File(favoriteDir), oldDate);
			}

			
		}
		else {
			WiatrackLog.logD("Clean preference is false. Do nothing.");			
		}
		
		WiatrackLog.logD("Stopped CacheCleanerService");

	}
	
	/**
	 * The value is stored as a string; a non-numeric value falls back to 0 days.
	 */
	private int getDelayPreference(SharedPreferences sp) {
		String strDelay = sp.getString("CleanCacheDelay", "0");
		
		int day = 0;
		
		try {
			day = Integer.parseInt(strDelay);
		} catch (NumberFormatException ex) {}
		
		return day;
	}
	
	/**
	 * Recursively removes all files which are older than given parameter. 
	 * @param dir where to delete files and folders in {@link File}.
	 * @param oldDate how old files should be deleted.
	 */
	public static void cleanDir(File dir, long oldDate) {
		// Does nothing if dir is not a directory or cannot be listed.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					File file = new File(dir, children[i]);
					
					if (file.isDirectory()) {
						// We want to clean all files and directories in this directory AND
						// the directory itself if it is empty!
						cleanDirInternal(file, oldDate);
					}
					else {
						if (file.lastModified() < oldDate) {
							file.delete();
						}
					}
				}
			}
		}
	}

	private static void cleanDirInternal(File dir, long oldDate) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children == null) {
				return;
			}
			for (int i = 0; i < children.length; i++) {
				File file = new File(dir, children[i]);
				
				if (file.isDirectory()) {			
					cleanDirInternal(file, oldDate);
				}
				else {
					if (file.lastModified() < oldDate) {
						file.delete();
					}
				}
			}
			
			// The directory is listed again after cleaning, so it is deleted only if nothing is
			// left, including newer files kept above.
			String[] remaining = dir.list();
			if (remaining != null && remaining.length == 0) {
				dir.delete();
			}
		}
	}

}
