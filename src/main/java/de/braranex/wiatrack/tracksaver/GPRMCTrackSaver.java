/*
 * Picks a free numbered .kml file under the app's external files directory, in a subfolder named
 * by the "TrackFilesDir" setting. It keeps a FileOutputStream open on that file between start and
 * stop. start and saveLocation open the stream on demand, and stop flushes, closes and clears it,
 * so the next open chooses a new file.
 */
package de.braranex.wiatrack.tracksaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.util.WiatrackLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class GPRMCTrackSaver {

  public static final String DEFAULT_FOLDER_NAME = "Wiatrack"; 
  public static final String DEFAULT_TRACK_NAME = "Wiatrack";
  public static final int DEFAULT_LINE_WIDTH = 4;
  public static final String FILENAME_PREFIX = "Track";
  public static final String WIATRACK_DIR = "wiatrack";

  private boolean started = false;
  private FileOutputStream fos = null;
  
  /**
   * This is the subfolder name below the external files directory; init replaces the default with
   * the stored setting.
   */
  private String trackfilesDir = WIATRACK_DIR;

  public GPRMCTrackSaver(Context ctx){
    super();
    init(ctx);
  }

  public void init(Context ctx){
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
    trackfilesDir = settings.getString("TrackFilesDir", WIATRACK_DIR);
  }

  public boolean isStarted(){
    return started;
  }

  public void start(){
	 // If opening fails, the stack trace is printed and started still becomes true, so
	 // saveLocation tries to open the file again on each call.
	 if (fos == null)
	   try {
		 fos = openFile();
	   } catch (FileNotFoundException e1) {
		 e1.printStackTrace();
	   }
     started = true;
  }

  public void stop(){
    try {
	if (fos != null) {
 	fos.flush();
    fos.close();
    fos = null;
	}
  	} catch (IOException e) {
		e.printStackTrace();
	  }
    // started is cleared even when flushing or closing throws.
    started = false;
  }

  public void saveLocation(WiaTrackerLocation recentLocation){
    if (!started){
      return;
    }
	if (fos == null)
		try {
			fos = openFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
}

   private FileOutputStream openFile() throws FileNotFoundException {
	   WiatrackApplication app = WiatrackApplication.getWiatrack();
	   File externalFilesDir = app.getExternalFilesDir(null);
	   String directory = externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;
		// Without external storage there is no directory to write to, so the failure is logged and
		// raised as FileNotFoundException.
		if (directory == null){
			WiatrackLog.writeToLog("externalFilesDir==null can not openFile() in GPRMCTrackSaver");
			throw new FileNotFoundException("externalFilesDir==null can not openFile() in GPRMCTrackSaver");
		}
	   else
		directory += "/"+trackfilesDir;

	   File directoryFile = new File(directory);
	   if (!directoryFile.exists() || !directoryFile.isDirectory()) {
	     directoryFile.mkdirs();
	   }
	   return new FileOutputStream(getNextFile(directory), false);
   }

	private File getNextFile(String directory) {
		File file = null;
		// Tries suffixes 001 to 999 for today's date and stops at the first name not on disk; with
		// _001 and _002 present the result is Track_<yyyyMMdd>_003.kml. When all exist, the loop
		// ends on _999, which the non-appending stream then overwrites.
		for (int i = 1; i < 1000; i++) {
			String num;
			
			if (i < 10) {
				num = "00" + i;
			} else if (i < 100) {
				num = "0" + i;
			} else {
				num = "" + i;
			}
			
			final String date = android.text.format.DateFormat.format("yyyyMMdd", (new Date()).getTime()).toString();
			String name = FILENAME_PREFIX + "_" + date  + "_" + num + ".kml";
			file = new File(directory + "/" + name);
			if (!file.exists()) {
				break;
			}
		}
		return file;
	}
}
