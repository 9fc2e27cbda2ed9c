/*
 * Records filtered locations as a KML line track. start writes the document header up to an open
 * coordinates element, each saved location appends one "lon,lat,alt " tuple and flushes, and stop
 * writes the closing elements and closes the file. As an OnLocationFilteredListener it starts a
 * file on demand and then saves the point. openFile and getNextFile place the file under the
 * external files directory with the first free numbered name for today.
 */
package de.braranex.wiatrack.tracksaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.OnLocationFilteredListener;
import de.braranex.wiatrack.util.WiatrackLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class TrackSaver implements OnLocationFilteredListener {

  public static final String DEFAULT_FOLDER_NAME = "Wiatrack"; 
  public static final String DEFAULT_TRACK_NAME = "Wiatrack";
  public static final int DEFAULT_LINE_WIDTH = 4;
  public static final String FILENAME_PREFIX = "Track";

  private boolean started = false;
  private FileOutputStream fos = null;
  
  /**
   * This is the subfolder below the external files directory, read in init from "TrackFilesDir"
   * with the application's default as fallback.
   */
  private String trackfilesDir = null;
  private WiatrackApplication app;

  public TrackSaver(Context ctx){
    super();
    init(ctx);
  }

  public void init(Context ctx){
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
    this.app = (WiatrackApplication) ctx.getApplicationContext();
    trackfilesDir = settings.getString("TrackFilesDir", this.app.getDefaultTrackFilesDir());
  }

  public boolean isStarted(){
    return started;
  }

  /**
   * The header leaves <coordinates> open. stop must run to close the document, otherwise the file
   * holds unterminated KML. When the file cannot be opened it stays unstarted, so the next
   * location tries again.
   */
  public void start(){
    writeHeader();
    started = fos != null;
  }

  public void stop(){
    // The footer is written only for a started file, so stop without a successful start writes
    // nothing.
    if (started){
      writeFooter();
    }
    started = false;
  }

  private void writeHeader(){
/*
    <?xml version="1.0"?>
    <Document xmlns="http://earth.google.com/kml/2.0">
      <name>AQTS</name>
      <visibility>1</visibility>
      <Folder>
        <name>AQTS</name>
        <visibility>1</visibility>
        <Placemark>
          <name>Started at 9/11/2008 12:42:43 AM</name>
          <Style>
            <LineStyle>
              <color>ff770000</color> <!-- AABBGGRR -->
              <width>4</width>
            </LineStyle>
          </Style>
          <LineString>
            <coordinates>
              9.92745172977448,53.4457699535316,0 9.92764871008694,53.4457635683566,0
            </coordinates>
          </LineString>
        </Placemark>
      </Folder>
    </Document>
*/
    try {
    	if (fos == null)
    		fos = openFile();
      fos.write("<?xml version='1.0'?>".getBytes());
      fos.write("\r\n<Document xmlns='http://earth.google.com/kml/2.0'>".getBytes());
      fos.write(("\r\n<name>"+getTrackName()+"</name>").getBytes());
      fos.write("\r\n<visibility>1</visibility>".getBytes());
      fos.write("\r\n<Folder>".getBytes());
      fos.write(("\r\n<name>"+ getFolderName() +"</name>").getBytes());
      fos.write("\r\n<visibility>1</visibility>".getBytes());
      fos.write("\r\n<Placemark>".getBytes());
      // The placemark name carries the start time in the default locale's date-time format.
      fos.write(("\r\n<name>Started at "+DateFormat.getDateTimeInstance().format(new Date())+"</name>").getBytes());
      fos.write("\r\n<Style>".getBytes());
      fos.write("\r\n<LineStyle>".getBytes());
      // Colour and width come from the fixed helper methods below, not from settings.
      fos.write(("\r\n<color>"+getTrackColor()+"</color>").getBytes());
      fos.write(("\r\n<width>"+getLineWidth()+"</width>").getBytes());
      fos.write("\r\n</LineStyle>".getBytes());
      fos.write("\r\n</Style>".getBytes());
      fos.write("\r\n<LineString>".getBytes());
      fos.write("\r\n<coordinates>".getBytes());
      fos.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

private int getLineWidth() {
	return DEFAULT_LINE_WIDTH;
}

/**
 * Folder and track names both use the application's default track directory name, not the
 * configured trackfilesDir.
 */
private String getFolderName() {
	return this.app.getDefaultTrackFilesDir();
}

private String getTrackName() {
	return this.app.getDefaultTrackFilesDir();
}

private String getTrackColor() {
	return "ff770000".toLowerCase();
}
  
  private void writeFooter(){
    try {
    	if (fos == null)
      		fos = openFile();
      // The closing tag follows the last point's trailing space, which counts as whitespace
      // between coordinate tuples.
      fos.write("</coordinates>".getBytes());      
      fos.write("\r\n</LineString>".getBytes());      
      fos.write("\r\n</Placemark>".getBytes());
      fos.write("\r\n</Folder>".getBytes());
      fos.write("\r\n</Document>".getBytes());
      fos.flush();
      fos.close();
      // Clearing fos lets the next start open a new numbered file.
      fos = null;
    } catch (IOException e) {
      e.printStackTrace();
      // A failed footer still closes the file, so the next start opens a new one.
      try { if (fos != null) fos.close(); } catch (IOException e2) { }
      fos = null;
    }
  }

  public void saveLocation(WiaTrackerLocation recentLocation){
    // Points that arrive before start, or after a failed start, are dropped.
    if (!started){
      return;
    }

    try {
		if (fos == null)
		  fos = openFile();
		
        // Each point is written as longitude, latitude and altitude plus a space; for example 8.5,
        // 47.3 and 400.0 give "8.5,47.3,400.0 ". Flushing after every point keeps the file up to
        // date if the process dies.
        fos.write((""+recentLocation.getLongitude()).getBytes());
        fos.write((","+recentLocation.getLatitude()).getBytes());
        fos.write((","+recentLocation.getAltitude()).getBytes());
        fos.write(" ".getBytes());
        fos.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
}

   private FileOutputStream openFile() throws FileNotFoundException {
	   WiatrackApplication app = WiatrackApplication.getWiatrack();
	   File externalFilesDir = app.getExternalFilesDir(null);
	   String directory = externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;
		// Without external storage the failure is logged and raised as FileNotFoundException,
		// which writeHeader and saveLocation catch.
		if (directory == null){
			WiatrackLog.writeToLog("externalFilesDir==null can not openFile() in TrackSaver");
			throw new FileNotFoundException("externalFilesDir==null can not openFile() in TrackSaver");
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
		// Suffixes run from 001 to 999 for today's date, and the first name not on disk wins; with
		// _001 present, the next file is Track_<yyyyMMdd>_002.kml. If all exist, the loop returns
		// _999, which the non-appending stream overwrites.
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

	@Override
	public void onLocationFiltered(WiaTrackerLocation loc) {
		// The first filtered location after construction or after stop begins a new file, so
		// tracking needs no explicit start call.
		if (!isStarted()) 
			start();
		saveLocation(loc);
	}
}
