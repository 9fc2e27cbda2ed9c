/*
 * Implements a location-only protocol: locations are stored in the application's database and
 * appended to a helper trace file, and a DOSTCommunicationRunnable thread started by init pulls
 * them out one at a time. On each pass the thread calls getMessageToSend, which takes the first
 * unsent database location, remembers its time as the pending key, notifies listeners and returns
 * the location string as US-ASCII bytes. After a complete write, handleMessageSent marks that
 * location as sent by its time. On failure, handleCommunicationError clears the pending key and
 * the location stays unsent. Text messaging and server replies are not supported.
 */
package de.braranex.wiatrack.traccar.protocol.dost;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.util.WiatrackLog;
import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.protocol.dost.DOSTMessage;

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

public class DOSTProtocol implements Protocol{


    public static final String HELPER_FILE_NAME = "trace.txt";

	private static final String TAG				= "Wiatrack";

	/**
	 * Listeners notified of each outgoing message; the list accepts duplicates, and null entries
	 * are skipped when notifying.
	 */
	private List<ProtocolEventListener> protocolEventListener = new ArrayList<ProtocolEventListener>();

    /**
     * Set by initialize, which the sender thread calls after each connection attempt made while
     * online; nothing here resets it.
     */
    private boolean mInitialized                = false;


    WiatrackApplication mApp = null;

    /**
     * True here, so saved locations go to the database and startup deletes rows already sent.
     */
    private boolean useDBForLocations = true;

	/**
	 * Time of the location currently being sent, used as its key for markLocationAsSent;
	 * ID_NOTHING when none is pending.
	 */
	private long mSendingLocationId = ID_NOTHING;

	/**
	 * "useless" command to DOST - NOTHING 
	 */
	private static final long ID_NOTHING = -2;

	/**
	 * Login command to DOST
	 */
	private static final long ID_LOGIN = -1;

	String mUnitID			= null;

	public DOSTProtocol(WiatrackApplication app)
	{
		mApp = app;
		init();
	}
	
	public void init()
	{ 
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());

		// An empty or missing Id is replaced by a generated default that is saved back, so later
		// runs reuse the same unit id.
		mUnitID = prefs.getString("Id", "");

		if(mUnitID.equals(""))
		{
            String uniqueID = SettingsActivity.getDefaultID(mApp);
			SettingsActivity.saveStringSetting(prefs, "Id", uniqueID);
			mUnitID = uniqueID;
		}
		
		// Files are opened and the database cleaned before the sender thread starts. Each call to
		// init starts another thread and replaces communicationRunnable, so only the newest one is
		// reachable from shutdown.
		openFiles(); 
		deleteOldSentLocations();
		
		communicationRunnable = new DOSTCommunicationRunnable(mApp, this);

        //starting the communication thread
		Thread socketThread = new Thread(communicationRunnable);
		socketThread.start();
	}


    /**
     * These overrides describe a protocol that sends locations only: no text messages, no replies
     * expected, no server messages, one location per message.
     */
    @Override
    public boolean supportsTextMessages() {
        return false;
    }

    @Override
    public boolean isReadyForMessaging()
    {
        return true; // DOST knows only location protocol
    }

    @Override
    public boolean needsReply() {
        return false; // DOST knows only location protocol
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }
	@Override
    public void initialize() {
        mInitialized = true;
    }
    FileOutputStream fos;
    public FileInputStream in;
    public FileChannel fc;
    public BufferedReader br;

	public void openFiles()
	{
		// The output is opened first because it creates or truncates trace.txt; the input opened
		// next then finds the file, which on a first run would otherwise be missing.
		if(fos == null)
		{
			try {
				fos = openHelperFile();
			} catch (FileNotFoundException e) {
                e.printStackTrace();
			}
		}
		// Each stream opens only while its field is null, so repeat calls keep existing handles; a
		// failure leaves the field null and is only printed.
		if(in == null)
		{
			try
			{
				in = openHelperInput(HELPER_FILE_NAME);
				br = new BufferedReader(new InputStreamReader(in) );
				fc = in.getChannel();
			}
			catch (FileNotFoundException e)
			{
                e.printStackTrace();
			}
		}
	}

    @Override
    public void parseAnswer(byte[] message)
    {
        // answers from the server are ignored
    }

    private DOSTCommunicationRunnable communicationRunnable = null;

    @Override
    public byte[] getMessageToSend()
    {
        String msg = getLocationMessage();

        if (msg == null)
        {
            return null; // no message to send
        }
        else
        {
            // US-ASCII encoding replaces any non-ASCII character in the location string with a
            // substitute byte.
            return msg.getBytes(Charset.forName("US-ASCII"));
        }
    }

    public String getLocationMessage()
	{
		DOSTMessage msg = getDOSTMessage();
		if (msg == null)
		{
			return null; // no message to send
		}
        else
        {
            // Listeners hear of the message when it is built, before the runnable writes it, so an
            // event is raised even for a send that later fails.
            notifyListener( new ProtocolEvent(ProtocolEvent.TYPE_OUTGOING_MESSAGE, msg) );
            return msg.getLocationString();
        }
	}

    @Override
    public boolean isHaveNewTextMessageToSend() {
        return false;
    }

    @Override
    public void setHaveNewTextMessageToSend(boolean val) {

    }

    @Override
    public boolean canReceiveMessagesFromServer()
    {
        return false;
    }


    public DOSTMessage getDOSTMessage()
	{
        DOSTMessage msg = new DOSTMessage();

		// The unit id is set through a static setter on DOSTMessage on every call, not on this
		// instance.
		DOSTMessage.setIdentifier(mUnitID);
		// Until handleMessageSent marks it, the same first unsent location is returned on every
		// call.
		WiaTrackerLocation locToSend = mApp.getDbHelper().getFirstUnsentLocation();
		if(locToSend == null) 
		{
			return null;		
		} 
		else 
		{
			mSendingLocationId = locToSend.getTime();	
		}
		msg.setLocation(locToSend);
		return msg;
	}



    @Override
    public byte[] getDummyCelloMessage()
    {
        return null; // DOST protocol does not support cellocations
    }

    private FileInputStream openHelperInput(String fileName) throws FileNotFoundException
    {
        // The helper path resolves to the external files dir, then the service files directory,
        // then the file name. A null external dir, as when shared storage is unavailable, surfaces
        // as FileNotFoundException.
        File externalDirectory = WiatrackApplication.getWiatrack().getExternalFilesDir(null);

        if(externalDirectory == null)
        {
            WiatrackLog.writeToLog("externalFilesDir==null can not openHelperInput() in DOSTProtocol");
            throw new FileNotFoundException("externalFilesDir==null can not openHelperInput() in DOSTProtocol");
        }
        String fullExternalDirectoryPath = externalDirectory.getAbsolutePath() + "/" + mApp.getServiceFilesDirectory();

        File folderFile = new File(fullExternalDirectoryPath);

        if((!folderFile.exists()) || (!folderFile.isDirectory()))
        {
            // The mkdirs result is not checked; if it fails, the stream constructor below throws
            // FileNotFoundException.
            folderFile.mkdirs();
        }

        String fullFileName = fullExternalDirectoryPath +"/"+ fileName;

        return new FileInputStream( new File(fullFileName));
    }

    private FileOutputStream openHelperFile() throws FileNotFoundException
    {
        File externalDirectory = WiatrackApplication.getWiatrack().getExternalFilesDir(null);

        if(externalDirectory == null)
        {
            WiatrackLog.writeToLog("externalFilesDir==null can not openHelperFile() in DOSTProtocol");
            throw new FileNotFoundException("externalFilesDir==null can not openHelperFile() in DOSTProtocol");
        }
        String fullExternalDirectoryPath = externalDirectory.getAbsolutePath() + "/" + mApp.getServiceFilesDirectory();

        File folderFile = new File(fullExternalDirectoryPath);

        if((!folderFile.exists()) || (!folderFile.isDirectory()))
        {
            folderFile.mkdirs();
        }

        String fullFileName = fullExternalDirectoryPath +"/"+ HELPER_FILE_NAME;

        // With append false, every open truncates trace.txt, so the file holds only locations
        // written since the last open, including the reopen after shutdown.
        return new FileOutputStream( new File(fullFileName), false);
    }


    @Override
	public void saveLocation(WiaTrackerLocation location)
	{
		try
		{
			mApp.writeToLog("saveLocation ="+ location.toLogString());

			// The database insert comes first, so a helper file that cannot be written does not
			// lose the location.
            if(useDBForLocations)
			    mApp.getDbHelper().insertLocation(location);
			writeToHelperFile(location);

			mApp.writeToLog("saved location = "+ location.toLogString());
		}
		catch(java.io.FileNotFoundException fnfe)
		{
            // FileNotFoundException must be caught before IOException because it is a subclass; in
            // both cases a database row already inserted stays.
            fnfe.printStackTrace();
		}
		catch(java.io.IOException ioe)
		{
			String ex = "IOException during writing to helper file :" + ioe.getMessage();
			Log.e(TAG,ex,ioe);
			mApp.writeToLog(ex);
            ioe.printStackTrace();
		}
	}

    void writeToHelperFile(WiaTrackerLocation location) throws java.io.IOException
    {
        if(fos == null)
            fos = openHelperFile();
        // Writes the toString bytes in the platform default charset, adds no separator between
        // records, and flushes each record at once.
        fos.write(location.toString().getBytes());
        fos.flush();
    }

    @Override
	public void shutdown()
	{
		// The sender thread closes its socket at the end of its current pass.
		communicationRunnable.setStopFlag(true);

		// Closing br also closes in and its channel fc. A later save opens the output again.
		try
		{
			if(fos != null) fos.close();
			if(br != null) br.close();
		}
		catch(java.io.IOException ioe)
		{
			mApp.writeToLog("Exception during closing the helper file:" + ioe.getMessage());
		}
		fos = null;
	}

	@Override
	public boolean isSocketTimeout()
	{
		return false;
	}

	@Override
	public void handleMessageSent()
	{
		// The timestamp is taken before the database update and reported to the application as the
		// send time.
		long sentTime = System.currentTimeMillis();
		// Marks the location whose time getDOSTMessage stored; the reset to ID_NOTHING means a
		// repeated call no longer refers to that location.
		mApp.getDbHelper().markLocationAsSent(mSendingLocationId);
		mSendingLocationId = ID_NOTHING;	

		mApp.setPositionSentAt(sentTime);
	}

	@Override
	public void handleCommunicationError() {
		// Only the pending key is cleared; the database row stays unsent, so the next
		// getDOSTMessage returns it again.
		mSendingLocationId = ID_NOTHING;		
	}

    @Override
    public boolean canSendMultipleLocations() {
        return false;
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
		for(ProtocolEventListener current : protocolEventListener) {
			if (current != null)
				current.update(event);
		}
	}		

	private void deleteOldSentLocations()
	{
        if(useDBForLocations)
        {
            // Runs once per init, before the sender starts, and logs how many sent rows were
            // removed.
            int deletedRows = mApp.getDbHelper().deleteAllSentLocations();
            mApp.writeToLog("Deleted " + deletedRows + " sent locations from DB.");
        }
	}
}
