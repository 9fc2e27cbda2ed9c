/*
 * Queues locations in a helper file and sends them in batches to a Wialon retranslator server,
 * rewinding on failure. saveLocation appends each location as text to trace.txt in the service
 * files directory on external storage. getLocationMessages reads every line from the saved read
 * offset, parses each into a location and packs them into one message. currentPos marks how far
 * has been read and beforePos how far the server has confirmed: handleMessageSent moves the
 * confirmed mark up, handleCommunicationError rewinds the read mark to it, and parseAnswer treats
 * a first byte of 0x11 as the acknowledgement. A RetranslatorCommunicationRunnable thread handed
 * this protocol is started in init.
 */
package de.braranex.wiatrack.wialon.protocol;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.model.WialonRetranslatorMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class WialonRetranslatorProtocol implements Protocol {

  public static final String HELPER_FILE_NAME = "trace.txt";

  public static final int STATUS_NONE = 0;

  public static final String MSG_DATA = "#D#";
  public static final String MSG_SHORTDATA = "#SD#";
  public static final String MSG_BLACKBOX = "#B#";

  public static final String MSG_PING = "#P#";
  public static final int STATUS_LOGGEDIN = 1;

  public static final int WAITINGFORREPLY_TIMEOUT = 20 * 1000;
  //being used during sending the location data to the backend

  public static final String MSG_ACK = "ACK";

  public static final String MSG_TEXTMESSAGE = "#M#";

  long textMessageId;

  private List<ProtocolEventListener> protocolEventListener = new ArrayList<ProtocolEventListener>();

  private WiaTrackerLocation recentLocation; 
    
  private boolean initialized = false;

  WiatrackApplication app = null;

  /**
   * Set to MSG_ACK when a batch is built and cleared when parseAnswer sees the 0x11 byte; null
   * means no reply is pending.
   */
  String waitingFor = null;
  long lastMessageSentAt = 0;
  String unitID = null;
  /**
   * Read from the SendEvery preference in init, falling back to 60 when the value is missing or
   * not a number.
   */
  int sendEvery = 60;

  int protocolTimeout = 270 * 1000;

  /**
   * fos writes the helper file while in, br and fc read the same file; each is opened only while
   * still null, so they persist across reset.
   */
  FileOutputStream fos;
  public FileInputStream in;
  public BufferedReader br;
  public FileChannel fc;

  /**
   * Byte offsets into the helper file. currentPos is where the next read starts and beforePos is
   * the end of the last batch that got a reply. Example: with beforePos 0, a read ending at offset
   * 240 sets currentPos to 240. A communication error then sets it back to 0 so the same lines are
   * resent, while handleMessageSent instead sets beforePos to 240.
   */
  long currentPos = 0;
  private long beforePos = 0;


  private RetranslatorCommunicationRunnable communicationRunnable = null;

  public WialonRetranslatorProtocol(WiatrackApplication app) {
    this.app = app;
    init();
  }

  public void init() {

    SharedPreferences prefs = 
      PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());

    try {
      sendEvery = Integer.parseInt(prefs.getString("SendEvery", "60"));
    } catch(NumberFormatException nfe) {
      sendEvery = 60;
    }
    unitID = prefs.getString("Id", "");
    // An empty id is replaced by a generated default that is also saved to preferences, so later
    // starts reuse the same id.
    if ("".equals(unitID)) {
        String defaultValue = SettingsActivity.getDefaultID(app);
        SettingsActivity.saveStringSetting(prefs, "Id", defaultValue);
    
    	unitID = defaultValue ;
    }
    // On first start this truncates trace.txt through openHelperFile, discarding locations a
    // previous run had queued; later calls keep the streams already open.
    openFiles();

    // Long.MIN_VALUE marks that no position has been acknowledged yet; parseAnswer replaces it
    // with the time of each ACK.
    app.setPositionSentAt(Long.MIN_VALUE);
    //Starting communication runnable
    communicationRunnable = new RetranslatorCommunicationRunnable(app, this);
    new Thread(communicationRunnable).start();

  }

  @Override
  public boolean isInitialized() {
    return this.initialized;
  }

  @Override
  public void initialize() {
    initialized = true;
  }

  public void openFiles() {
    // The output stream is opened first so the directory exists and the file is created, since
    // FileInputStream throws FileNotFoundException for a missing file.
    if (fos == null) {
      try {
        fos =  openHelperFile();
      } catch (FileNotFoundException e1) {
        e1.printStackTrace();
      }
    }

    if (in == null) {
      try {
        in = openHelperInput(HELPER_FILE_NAME);
        br = new BufferedReader(new InputStreamReader(in));
        fc = in.getChannel();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  public void reset() {
    // init starts another communication thread, so the running one is stopped first. Streams that
    // are already open are kept.
    communicationRunnable.setStopFlag(true);
    init();
    // go to the beginning of the file reading
    this.currentPos = 0;
    this.beforePos = 0;
  }

  @Override
  public boolean isHaveNewTextMessageToSend() {
	  return false;
  }

  @Override
  public void setHaveNewTextMessageToSend(boolean haveNewTextMessageToSend) {
	// not supported
  }
  
  /** Returning a Wialon Message to send. 
   * 
   */
  public WialonRetranslatorMessage getLocationMessages() {
      
      long nowMls = System.currentTimeMillis();
      
      app.writeToLog( "("+nowMls+")Creating new WialonRetranslatorMessage...");
      WialonRetranslatorMessage message = new WialonRetranslatorMessage();
      app.writeToLog( "("+nowMls+")Created.");
      message.setIdentifier(unitID);
      app.writeToLog( "("+nowMls+")Identifier set.");

      app.writeToLog( "("+nowMls+") current position: "+ this.currentPos);
      app.writeToLog( "("+nowMls+") before position: "+ this.beforePos);
      
      String line;
      
      Vector<WiaTrackerLocation> messageLocations = new Vector<WiaTrackerLocation>();
      // Any exception while positioning, reading or parsing lands in the catch below, which drops
      // the whole batch, including lines already added, and rewinds currentPos to the confirmed
      // mark.
      try {
        // give FileChannel position to correct starting position 
        fc.position(this.currentPos);
        // a new reader, so nothing the old one read ahead of another position is read again
        br = new BufferedReader(new InputStreamReader(in));
        
        // read all lines in the the file beginning from the current position to the end of the file
        while ((line = br.readLine()) != null) {
          WiaTrackerLocation location = WiaTrackerLocation.parse(line);
          
          messageLocations.add( location );        
          // Kept so that a later read with no new lines can resend the last location.
          this.recentLocation = location;
          // the position the reader has read up to; once readLine returns null it is the end of
          // the last line
          this.currentPos = fc.position();         
          app.writeToLog( "("+nowMls+")Position increased: "+ this.currentPos);   
                 
        } 
        //adding all locations to the message
        message.addAll(messageLocations);

      } catch (Exception e) {
        // we have an error, simply reset the position to the last correct one
        this.currentPos = this.beforePos;
        // null tells the caller there is nothing to send this round.
        return null;
      }

      // No new lines were read: resend the last known location stamped with the current time, or
      // send nothing if no location was ever read.
      if (message.getLocationsSize() == 0) {
          if (this.recentLocation ==  null)
              return null;
          else { // use the most recent location and sending this as valid
        	  // instead of just sending one waypoint, we add it as a regular location.
              recentLocation.setTime(System.currentTimeMillis());
              if (app != null && app.getBackgroundService() != null) {
            	  // Attaches the background service's latest parameters, when that service is
            	  // running, to the reused location.
            	  Hashtable<String, LocationParameter> recentLocationParameters = 
            	    app.getBackgroundService().getRecentLocationParameters();
            	  recentLocation.addAllParameters(recentLocationParameters);
              }
              message.addLocation(recentLocation);
          } 
      }
      
      // Marks a reply as pending until parseAnswer sees 0x11.
      waitingFor = WialonRetranslatorProtocol.MSG_ACK;
      
      // Unlike the SOS protocol, the event carries the message object itself rather than its text.
      ProtocolEvent event = new ProtocolEvent(ProtocolEvent.TYPE_OUTGOING_MESSAGE, message);
      
      this.notifyListener(event);
      return message;
  }

  @Override
  public void parseAnswer(byte[] answer) {
    if (answer == null) {
      return;
    } 
    
    // Only the first byte is inspected, so the answer must hold at least one byte; an ACK records
    // the send time and the connected status.
    if (answer != null && answer[0] == (byte) 0x11) {
      waitingFor = null;
      app.setPositionSentAt(System.currentTimeMillis());
      app.setConnectionStatus(WiatrackApplication.STATUS_CONNECTED);
      ProtocolEvent event = new ProtocolEvent(ProtocolEvent.TYPE_INCOMING_MESSAGE, null);
      notifyListener(event);
      app.writeToLog( "ACK received.");
      Log.d(this.getClass().getSimpleName(), "ACK received");
    } else {
      // Compared by reference with the constant assigned in getLocationMessages; only while that
      // reply is pending is the missing ACK logged.
      if (waitingFor == WialonRetranslatorProtocol.MSG_ACK) {
        app.writeToLog( "No ACK received.");        
        Log.d(this.getClass().getSimpleName(), "No ACK received");
      }
    }
  }

  private FileInputStream openHelperInput(String helperFileName) throws FileNotFoundException {
    String appDir = 
        Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+app.getServiceFilesDirectory();
    File dir = new File(appDir);
    if ( (!dir.exists()) || (!dir.isDirectory())) {
      dir.mkdirs();
    }
    // Same path as openHelperFile, so this stream reads what saveLocation writes.
    File file = new File(appDir+"/"+HELPER_FILE_NAME);

    return new FileInputStream(file);

  }

  private FileOutputStream openHelperFile() throws FileNotFoundException {
    String appDir = 
      Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+app.getServiceFilesDirectory(); 
    File dir = new File(appDir);
    if ( (!dir.exists()) || (!dir.isDirectory())) {
      dir.mkdirs();
    }
    File file = new File(appDir+"/"+HELPER_FILE_NAME);
    // With append false, an existing file is truncated when the stream is opened.
    return new FileOutputStream(file, false);

  }
  
  @Override
  public void saveLocation(WiaTrackerLocation location) {
    try {
      app.writeToLog( "saveLocation ="+location.toLogString());
      // Write failures are logged and swallowed, so the caller is not told that the location was
      // not queued.
      writeToHelperFile(location);
      app.writeToLog("saved location = "+location.toLogString());
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      String msg ="IOException during writing to helper file :"+e.getMessage();
      Log.e(this.getClass().getSimpleName(), msg, e);
      app.writeToLog(msg);
      e.printStackTrace();
    }

  }


  void writeToHelperFile(WiaTrackerLocation location) 
      throws FileNotFoundException, IOException {
    if (fos == null) {
      fos = openHelperFile();
    }
    fos.write(location.toString().getBytes());
    // Flushed after each location so the reader in getLocationMessages can see it on its next
    // pass.
    fos.flush();

  }

  @Override
  public void shutdown() {
    // Only flags the runnable; the helper file streams stay open.
    communicationRunnable.setStopFlag(true);    
  }



  @Override
  public boolean isReadyForMessaging() {
    // Always true, in contrast to the SOS protocol.
    return true;
  }

  @Override
  public void handleCommunicationError() {
    // Rewinds only when something was read since the last confirmed batch, so a repeated error is
    // not logged again.
    if (currentPos != beforePos) {
      app.writeToLog("Handle communication error. Reset current file position " +currentPos +" to "+beforePos);
      currentPos = beforePos;
    }    
  }

  @Override
  public void handleMessageSent() {
    // Every message of the batch got its reply, so a later error rewinds only to here.
    beforePos = currentPos;
  }

  @Override
  public void addProtocolEventListener(ProtocolEventListener listener) {
    protocolEventListener.add(listener);

  }



  @Override
  public void removeProtocolEventListener(ProtocolEventListener listener) {
    protocolEventListener.remove(listener);

  }

  protected void notifyListener(ProtocolEvent event) {
    Log.d("Wiatrack", "WialonRetranslatorProtocol.notifyListener()");
    for (ProtocolEventListener listener: protocolEventListener) {
      if(listener != null) 
        listener.update(event);
    }
  }

  @Override
  public boolean needsReply() {
    // Each sent batch expects a server answer, which parseAnswer handles.
    return true;
  }

@Override
public byte[] getDummyCelloMessage() {
	return null;
}

@Override
public byte[] getMessageToSend() {
	// Returns null rather than bytes; batches come from getLocationMessages instead.
	return null;
}

@Override
public boolean supportsTextMessages() {
	return false;
}

	@Override
	public boolean canReceiveMessagesFromServer() {
		return true;
	}

	@Override
	public boolean canSendMultipleLocations() {
		// True because one message carries every line read from the helper file in a pass.
		return true;
	}

@Override
public boolean isSocketTimeout() {
	return false;
}

}
