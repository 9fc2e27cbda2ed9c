/*
 * Turns saved locations into Traccar text messages and hands them one at a time to a
 * TraccarCommunicationRunnable. Construction runs init, which loads the unit id and format
 * preference, opens the trace file streams, purges already sent locations, registers a battery
 * receiver and starts the runnable on its own thread. Each location saved through saveLocation
 * gets a battery parameter, goes into the app database and is appended to the trace file. The
 * runnable calls initialize after connecting, then getMessageToSend, which yields a login message
 * first and then the oldest unsent location. After each send, handleMessageSent or
 * handleCommunicationError keeps mSendingLocationId and mLoggedIn in step with the database.
 */
package de.braranex.wiatrack.traccar.protocol.traccar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.util.GPRMCUtil;
import de.braranex.wiatrack.util.WiatrackLog;
import de.braranex.wiatrack.wialon.WiatrackApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements on-the-fly client side processing for the Traccar protocol.
 *
 */
public class TraccarProtocol implements Protocol {
 
    private static final String TAG = "Wiatrack";
    public static final String HELPER_FILE_NAME = "trace.txt";
    public static final String PARAMNAME_BATTERY = "BATTERY";
	
	/**
	 * If location request needs an answer first, we need some special id handling. See {@link #handleMessageSent()}<br>
	 * However. We do not expect any answers for messages from client to server.
	 */
    private static final long  ID_LOGIN = -1,
                               ID_NOTHING = -2;

        
    /**
     * Notified by notifyListener with every location message handed out; null entries are skipped.
     */
    private List<ProtocolEventListener> protocolEventListener = new ArrayList<ProtocolEventListener>();
    
    private boolean mInitialized = false;
    WiatrackApplication mApp = null;

    /**
     * Set to true and never changed in this class; it gates both the database insert in
     * saveLocation and the purge in deleteOldSentLocations.
     */
    private boolean useDBForLocations = true;

    /**
     * Id of the currently sent location. Is set if {@link TraccarMessage} is instantiated. Is reset to
     * {@link #ID_NOTHING}, if sending location is finished.
     */
    private long mSendingLocationId = ID_NOTHING;
    /**
     * Unit id from the "Id" preference; it is the payload of the login message and is copied into
     * the static TraccarMessage identifier.
     */
    String mUnitID = null;

    
    private TraccarCommunicationRunnable communicationRunnable = null;
    
    /**
     * <code>true</code>, if logged in at currently used server.
     */
    private boolean mLoggedIn = false;
    /**
     * Stays -1 until the first battery broadcast arrives and goes back to -1 on shutdown;
     * saveLocation copies only values above zero.
     */
    private int mBatteryLevel=-1;
    /**
     * true selects the TRCCR format, false the shorter GPRMC format, in getLocationMessage.
     */
    private boolean mUseExtendedFormat=true;
    
    public TraccarProtocol(WiatrackApplication app) {
        mApp=app;
        init();
    }

    /**
     * Initializes the protocol.
     */
    public void init() {    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());

		mUnitID = prefs.getString("Id", "");
		// An empty id gets a generated default, which is written back to the preferences so later
		// starts reuse the same id.
		if ("".equals(mUnitID)) {
			mUnitID = SettingsActivity.getDefaultID(mApp);
	    	SettingsActivity.saveStringSetting(prefs, "Id", mUnitID);
		}
		
        mUseExtendedFormat = prefs.getBoolean("ExtendedFormat", true);
		
        // opens the files, if not already done
    	openFiles();

    	// delete already sent locations from DB
    	deleteOldSentLocations();    	
    	
        // For the sticky ACTION_BATTERY_CHANGED broadcast, registerReceiver returns the current
        // sticky intent; null only means none was available yet, so it is just logged.
        if (mApp.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) == null) {
            mApp.writeToLog("mBatInfoReceiver not registered.");
        }
        else {
            mApp.writeToLog("mBatInfoReceiver registered successfully.");
        }
    	
		// create the comm. runnable
    	communicationRunnable = new TraccarCommunicationRunnable(mApp, this);
    	// The thread starts right away and calls back into this object through initialize,
    	// getMessageToSend and the handle methods.
    	new Thread(communicationRunnable).start();
    }

    /**
     * @return {@link #mInitialized}.
     */
    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    @Override
    public void initialize() {        
        // Called by the runnable after every (re)connect; clearing mLoggedIn makes the next
        // getMessageToSend return the login message.
        mLoggedIn=false;
        mInitialized=true;
    }

    @Override
    public boolean canSendMultipleLocations() {
        return false;
    }

    @Override
    public boolean canReceiveMessagesFromServer() {
        // Server can't send back messages
        return false;
    }

    public BufferedReader br;    
    public FileInputStream in;
    public FileChannel fc;
    FileOutputStream fos;

	/**
	 * The output stream is opened first; it truncates or creates trace.txt, so the following input
	 * open on the same file does not fail for a missing file.
	 */
	public void openFiles() {
		if (fos == null) {
            try {
				fos = openHelperFile();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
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
        
    @Override
    public byte[] getMessageToSend() {
        if (!mLoggedIn) {           
             // mLoggedIn is set at once so login is offered only once per connection; ID_LOGIN
             // lets handleMessageSent recognise that the sent message was the login.
             mLoggedIn = true;
             mSendingLocationId = ID_LOGIN;
             return getLoginMessage().getBytes(Charset.forName("US-ASCII"));               
        }
        else {
            String message = getLocationMessage();
            // null means no unsent location is left, and the runnable then sleeps for its full
            // interval.
            if (message == null) {
                return null; // no more messages to send.
            }
            return message.getBytes(Charset.forName("US-ASCII"));
        }            
    }
    
    /**
     * @return the login message.
     */
    private String getLoginMessage() {
        // The checksum is computed over the text without the leading '$', which is inserted last;
        // id 123 gives "$PGID,123*" plus checksum and CRLF.
        StringBuffer sb = new StringBuffer();
        sb.append("PGID");
        sb.append(",");
        sb.append(mUnitID);
        String checksum = GPRMCUtil.calculateNMEAChecksum(sb.toString());
        sb.append("*");
        sb.append(checksum);
        sb.append("\r\n");
        sb.insert(0, '$');
        return sb.toString();
    }
    
    /**
     * @return a String representation of the 'TRCCR' or 'GPRMC' string, in case there is a location to send, otherwise <code>null</code>.
     */
    public String getLocationMessage() {
        TraccarMessage m = getTraccarMessage();
        if (m == null) {
            return null;
        }
        else {
            // Listeners are informed as soon as a message is built, before the send succeeds or
            // fails.
            this.notifyListener(new ProtocolEvent(ProtocolEvent.TYPE_OUTGOING_MESSAGE, m));
            if (mUseExtendedFormat) {
                return m.getTRCCRString();
            }
            else {
                return m.getGPRMCString();                
            }
        }
    }
    
    /**
     * 
     * @return the Traccar message for the first unsent location from database or <code>null</code>, if no location could be read from DB.
     */
    public TraccarMessage getTraccarMessage() {
    	TraccarMessage m = new TraccarMessage();
    	TraccarMessage.setIdentifier(mUnitID);
    	// The location's time becomes mSendingLocationId, the key later passed to
    	// markLocationAsSent. If the send fails, the row stays unsent and is fetched again.
    	WiaTrackerLocation loc = mApp.getDbHelper().getFirstUnsentLocation();
    	
    	if (loc == null) {
    		return null;
    	}
    	
    	mSendingLocationId = loc.getTime();
        m.setLocation(loc);
        
        return m;
    }
    
    private FileInputStream openHelperInput(String filename) throws FileNotFoundException {
    	File externalFilesDir = WiatrackApplication.getWiatrack().getExternalFilesDir(null);
		if (externalFilesDir == null) {
		    String err_msg = "externalFilesDir==null can not openHelperInput() in TraccarProtocol";
		    WiatrackLog.writeToLog(err_msg);
		    throw new FileNotFoundException(err_msg);
		}
		// Trace files live in the service files directory under the app's external files dir;
		// mkdirs creates it when missing.
		String fileDir = externalFilesDir.getAbsolutePath() + "/" + mApp.getServiceFilesDirectory();
			
		File fileDirFile = new File(fileDir);
		if (!fileDirFile.exists() || !fileDirFile.isDirectory()) {
		    fileDirFile.mkdirs();
		}
		File logFile = new File(fileDir + "/" + filename);
		return new FileInputStream(logFile);
	}
    
    private FileOutputStream openHelperFile() throws FileNotFoundException {
			File externalFilesDir = WiatrackApplication.getWiatrack().getExternalFilesDir(null);
			if (externalFilesDir == null) {
			    String err_msg = "externalFilesDir==null can not openHelperFile() in TraccarProtocol";
			    WiatrackLog.writeToLog(err_msg);
			    throw new FileNotFoundException(err_msg);
			}
			String fileDir = externalFilesDir.getAbsolutePath() + "/" + mApp.getServiceFilesDirectory();
				
			File fileDirFile = new File(fileDir);
			if (!fileDirFile.exists() || !fileDirFile.isDirectory()) {
			    fileDirFile.mkdirs();
			}
			File logFile = new File(fileDir + "/" + TraccarProtocol.HELPER_FILE_NAME);
			// Append is false, so every open starts the trace file empty.
			return new FileOutputStream(logFile, false);
	}
    
    @Override
    public boolean needsReply() {
        return false;
    }

    
    /**
     * Saves the location.
     */
    @Override
    public void saveLocation(WiaTrackerLocation l) {
        // add battery...
        try {
            String bat="";
            // A level of 0 or -1 leaves the battery parameter as an empty string.
            if (mBatteryLevel>0) {
                bat=""+mBatteryLevel;
            }
            l.addParameter(new LocationParameter(TraccarProtocol.PARAMNAME_BATTERY, LocationParameter.TYPE_DOUBLE, bat));
    	  
            mApp.writeToLog("saveLocation =" + l.toLogString());                
        	
            // The database insert comes first, so a trace file that cannot be written does not
            // lose the location.
            if (useDBForLocations) {
                mApp.getDbHelper().insertLocation(l);
            }

            writeToHelperFile(l);
            
            mApp.writeToLog("saved location = " + l.toLogString());                

        } catch (FileNotFoundException e) {
                e.printStackTrace();
        }
        catch (IOException e) {
            String eStr="IOException during writing to helper file :" + e.getMessage();
            Log.e(TAG,eStr,e);
            mApp.writeToLog(eStr);                
            e.printStackTrace();
        } 
    }
    
    void writeToHelperFile(WiaTrackerLocation l) throws IOException {
        // fos is null after shutdown or a failed open, so the file is reopened on demand and
        // therefore truncated again.
        if (fos == null) {
            fos = openHelperFile();
        }
        // Uses the platform default charset and adds no separator; the location's toString decides
        // the line layout.
        fos.write(l.toString().getBytes());
        fos.flush();
    }

    @Override
    public void shutdown() {
        // Cleared so that locations saved after shutdown carry an empty battery value until a new
        // broadcast arrives.
        mBatteryLevel = -1;

        try {
            mApp.unregisterReceiver(mBatInfoReceiver);
        }
        catch (Exception e) {
            mApp.writeToLog("Exception during unregistering receiver:" + e.getMessage());
        }
        
        // stop the communication thread
        communicationRunnable.setStopFlag(true);

        // Closing br also closes in and its channel fc. A later save opens the output again.
        try {
            if (fos != null) fos.close();
            if (br != null) br.close();
        }
        catch (IOException e) {
            mApp.writeToLog("Exception during closing the trace file:" + e.getMessage());
        }
        // Nulling fos lets writeToHelperFile reopen the output on the next save.
        fos = null;
    }
    

    @Override
    public boolean isReadyForMessaging() {
    	return true;
    }

    @Override
    public boolean supportsTextMessages() {
        // Traccar protocol does not support text messages within location
        return false;
    }
    
    @Override
    public void handleMessageSent() {
    	// The time is taken before the database update and reported as the moment the position was
    	// sent.
    	long time = System.currentTimeMillis();
    	// A login only confirms mLoggedIn; a location id is marked as sent and then reset, so a
    	// repeated call marks nothing twice.
    	if (mSendingLocationId == ID_LOGIN) {
    		mLoggedIn = true;
    		mSendingLocationId = ID_NOTHING;
    	}
		else
    		if (mSendingLocationId != ID_NOTHING) {
    			mApp.getDbHelper().markLocationAsSent(mSendingLocationId);        			
    			mSendingLocationId = ID_NOTHING;
    		}

    	// inform location display
        mApp.setPositionSentAt(time);        	
    }

    @Override
    public void handleCommunicationError() {
        // Forces a fresh login on the next connection; the in-flight location stays unsent in the
        // database and is sent again later.
        mLoggedIn=false; // we have to login again
        mSendingLocationId=ID_NOTHING;
    }

    /**
     * Not used here.
     */
    @Override
    public boolean isSocketTimeout() {
    	return false;
    }

    @Override
    public void parseAnswer(byte[] answer) {
    	// do nothing
    }

    @Override
    public void addProtocolEventListener(ProtocolEventListener listener) {
        protocolEventListener.add(listener);                
    }

    @Override
    public void removeProtocolEventListener(ProtocolEventListener listener) {
        protocolEventListener.remove(listener);   
    }

    public void notifyListener(ProtocolEvent event) {
        for (ProtocolEventListener listener: protocolEventListener) {
             if (listener != null) {
                  listener.update(event);
             }
        }
    }
    
    /**
     * Deletes old sent locations from location Table.
     */
    private void deleteOldSentLocations() {
        if (useDBForLocations) {
            // Runs at every init, so only unsent rows survive a restart.
            int result = mApp.getDbHelper().deleteAllSentLocations();
            mApp.writeToLog("Deleted " + result + " sent locations from DB.");
        }
    } 
    
    private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
          // The raw EXTRA_LEVEL value is stored without dividing by EXTRA_SCALE; -1 means the
          // extra was missing.
          int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
          
          // store the value
          mBatteryLevel = level;
          mApp.writeToLog("Registered battery level: " + level);
        }
        
        @Override
        protected void finalize() throws Throwable {
            // Logs when the receiver object is garbage collected.
            mApp.writeToLog("Finalize called on mBatInfoReceiver.");
            super.finalize();
        }
      };
      
     @Override
     public boolean isHaveNewTextMessageToSend() {
        // Traccar does not support text messages
        return false;
    }

    @Override
    public void setHaveNewTextMessageToSend(boolean haveNewTextMessageToSend) {
        // Traccar does not support text messages
    }

    @Override
    public byte[] getDummyCelloMessage() {
        // no dummy message needed
        return null;
    }

}
