/*
 * Implements the DOST protocol as a queue drained from the local location database. saveLocation
 * stores each incoming location in the database and writes it to a helper file. The communication
 * thread started by init pulls the oldest unsent location through getMessageToSend. That
 * location's time is kept in mSendingLocationId until the thread reports the outcome, so calls
 * alternate: getMessageToSend, then handleMessageSent to mark it sent, or handleCommunicationError
 * to leave it unsent. Listeners are told of each outgoing message, and changes to the unit ID
 * apply to the next message.
 */
package de.braranex.wiatrack.wialon.protocol.dost;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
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

public class DOSTProtocol implements Protocol, SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "Wiatrack";

	/**
	 * Notified from the communication thread when a message is fetched; entries keep insertion
	 * order and null entries are skipped.
	 */
	private List<ProtocolEventListener> protocolEventListener = new ArrayList<ProtocolEventListener>();

	/**
	 * Set by initialize(), which the communication thread calls after each reconnect; nothing in
	 * this class resets it.
	 */
	private boolean mInitialized = false;

	WiatrackApplication mApp = null;

	public static final String HELPER_FILE_NAME = "trace.txt";

	/**
	 * Not reassigned anywhere in this class, so the database steps in saveLocation and
	 * deleteOldSentLocations run.
	 */
	private boolean useDBForLocations = true;

	private static final long ID_LOGIN = -1;
	private static final long ID_NOTHING = -2;

	/**
	 * ID_NOTHING when no location is in flight; otherwise the time of the location being sent,
	 * which is what markLocationAsSent is given to find it.
	 */
	private long mSendingLocationId = ID_NOTHING;

	String mUnitID = null;

	FileOutputStream fos;
	public FileInputStream in;
	public BufferedReader br;
	public FileChannel fc;

	private DOSTCommunicationRunnable communicationRunnable = null;
	private boolean shuttingDown = false;

	/**
	 * init() already starts the communication thread, so the object is in use before construction
	 * returns.
	 */
	public DOSTProtocol(WiatrackApplication app) {
		this.mApp = app;
		this.init();
	}

	public void init() {

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());
		settings.registerOnSharedPreferenceChangeListener(this);

		fetchDOSTUnitId(settings);

		// Files are opened and already-sent locations deleted before the thread starts, so its
		// first fetch meets only unsent locations.
		openFiles();
		deleteOldSentLocations();

		communicationRunnable = new DOSTCommunicationRunnable(mApp, this);
        Thread communicationThread = new Thread(communicationRunnable);
        communicationThread.start();
	}

	private void fetchDOSTUnitId(SharedPreferences settings) {
		mUnitID = settings.getString("DOST_Id", "");

		// fall back to a default ID when none is stored
		if ("".equals(mUnitID)) {
            // The first five characters of the default ID are dropped, and a default ID shorter
            // than five characters throws StringIndexOutOfBoundsException; the result is stored so
            // later reads find a non-empty DOST_Id.
            String defaultID = SettingsActivity.getDefaultID(mApp).substring(5);
			SettingsActivity.saveStringSetting(settings, "DOST_Id", defaultID);
			mUnitID = defaultID;
		}

	}

	@Override
	public boolean isInitialized() {
		return mInitialized;
	}

	@Override
	public void initialize() {
		mInitialized = true;
	}

	public void openFiles() {
		// first open the file output stream
		if (fos == null) {
			try {
				// Opens the helper file with append false, creating it empty; this must come first
				// because FileInputStream throws FileNotFoundException for a file that does not
				// exist.
				fos = openHelperFile();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}

		if (in == null) {
			try {

				this.in = openHelperInput(HELPER_FILE_NAME);
				this.br = new BufferedReader(new InputStreamReader(this.in));
				this.fc = this.in.getChannel();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public byte[] getMessageToSend() {
		String retString = getLocationMessage();
		if (retString == null) {
			return null;
		}

		return retString.getBytes(Charset.forName("US-ASCII"));
	}

	public String getLocationMessage() {
		DOSTMessage dm = getDOSTMessage();

		if (dm == null) {
			return null;
		}

		// Listeners are told when the message is fetched, before any byte is written, so they hear
		// of it even if the send then fails.
		notifyListener(new ProtocolEvent(ProtocolEvent.TYPE_OUTGOING_MESSAGE, dm));
		return dm.getLocationString();
	}

	public DOSTMessage getDOSTMessage() {
		DOSTMessage retMessage = new DOSTMessage();

		// Setting the static identifier on every fetch lets a changed DOST_Id apply to the next
		// message.
		DOSTMessage.setIdentifier(mUnitID);

		WiaTrackerLocation loc = mApp.getDbHelper().getFirstUnsentLocation();

		if (loc == null) {
			return null;
		}

		// Kept until handleMessageSent or handleCommunicationError; after an error the location
		// stays unmarked in the database.
		mSendingLocationId = loc.getTime();

		retMessage.setLocation(loc);

		return retMessage;
	}

	private FileInputStream openHelperInput(String filename) throws FileNotFoundException {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mApp.getServiceFilesDirectory();
		File dir = new File(path);

		// The directory under the external storage root is created when missing; if that fails,
		// opening the file throws FileNotFoundException.
		if (!(dir.exists() & dir.isDirectory())) {
			dir.mkdirs();
		}

		File f = new File(path + "/" + filename);
		return new FileInputStream(f);
	}

	private FileOutputStream openHelperFile() throws FileNotFoundException {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mApp.getServiceFilesDirectory();
		File dir = new File(path);

		if (!(dir.exists() & dir.isDirectory())) {
			dir.mkdirs();
		}
		return new FileOutputStream(new File(path + "/" + HELPER_FILE_NAME), false);
	}

	@Override
	public void saveLocation(WiaTrackerLocation loc) {
		try {
			mApp.writeToLog("saveLocation =" + loc.toLogString());
			// The DB, which the messages are read from, comes first, so a failing helper file
			// loses no location.
			if (useDBForLocations) {
				mApp.getDbHelper().insertLocation(loc);
			}

			// then write to the helper file and flush it.
			writeToHelperFile(loc);

			mApp.writeToLog("saved location = " + loc.toLogString());

		} catch (FileNotFoundException e) {
			// Raised when the helper file cannot be opened; the database insert before it has
			// already happened.
			e.printStackTrace();
		} catch (IOException e) {
			String errorMessage = "IOException during writing to helper file :" + e.getMessage();
			Log.e(TAG, errorMessage, e);
			mApp.writeToLog(errorMessage);
			e.printStackTrace();
		}
	}

	/**
	 * Opens the file lazily when openFiles could not; the location's toString() is written in the
	 * platform default charset and flushed after every location.
	 */
	void writeToHelperFile(WiaTrackerLocation location) throws IOException {
		if (fos == null) {
			fos = openHelperFile();
		}
		String locString = location.toString();
		fos.write(locString.getBytes());
		fos.flush();
	}


	@Override
	public void shutdown() {
		// The loop sees the flag only at the end of a pass, so it may still send once after this
		// returns; its own shutdown closes the socket and removes its listener.
		communicationRunnable.setStopFlag(true);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());
		settings.unregisterOnSharedPreferenceChangeListener(this);
		// The next start opens the helper file anew. Closing the reader closes in and fc.
		try {
			if (fos != null) fos.close();
			if (br != null) br.close();
		} catch (IOException e) {
			mApp.writeToLog("Can't close the helper file: " + e.getMessage());
		}
	}

	@Override
	public void handleMessageSent() {
		// Time is taken before the database update and reported as the moment the position was
		// sent.
		long t = System.currentTimeMillis();

		// After a keep-alive no location was fetched, so the id passed here is ID_NOTHING.
		mApp.getDbHelper().markLocationAsSent(mSendingLocationId);
		mSendingLocationId = ID_NOTHING;

		mApp.setPositionSentAt(t);
	}

	@Override
	public void handleCommunicationError() {
		// Only the in-flight id is dropped; the location stays unsent in the database.
		mSendingLocationId = ID_NOTHING;
	}

	@Override
	public void addProtocolEventListener(ProtocolEventListener protocolEventListener) {
		this.protocolEventListener.add(protocolEventListener);
	}

	@Override
	public void removeProtocolEventListener(ProtocolEventListener protocolEventListener) {
		this.protocolEventListener.remove(protocolEventListener);
	}

	public void notifyListener(ProtocolEvent event) {
		for (ProtocolEventListener listener : protocolEventListener) {
			if (listener != null) {
				listener.update(event);
			}
		}
	}

	public String getUnitID() {
		return mUnitID;
	}

	/**
	 * Removes rows already marked as sent at startup, leaving unsent ones queued.
	 */
	private void deleteOldSentLocations() {
		if (useDBForLocations) {
			int deleted = mApp.getDbHelper().deleteAllSentLocations();

			mApp.writeToLog("Deleted " + deleted + " sent locations from DB.");

		}
	}

	/**
	 * Always true, regardless of mInitialized.
	 */
	@Override
	public boolean isReadyForMessaging() {
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the unit ID is read here; server, port and interval changes reach the communication
		// runnable's own listener.
		if (key.equals("DOST_Id")) {
			fetchDOSTUnitId(sharedPreferences);
		}
	}

	/**
	 * These answers are fixed: the protocol reads nothing from the server and sends neither text
	 * messages nor batches of locations.
	 */
	@Override
	public boolean needsReply() {
		return false;
	}

	@Override
	public boolean isSocketTimeout() {
		return false;
	}

	@Override
	public boolean supportsTextMessages() {
		return false;
	}

	@Override
	public boolean isHaveNewTextMessageToSend() {
		return false;
	}

	@Override
	public void setHaveNewTextMessageToSend(boolean haveNewTextMessageToSend) {
	}

	@Override
	public boolean canSendMultipleLocations() {
		return false;
	}

	@Override
	public boolean canReceiveMessagesFromServer() {
		return false;
	}

	/**
	 * Nothing to parse since canReceiveMessagesFromServer is false; getDummyCelloMessage likewise
	 * returns null.
	 */
	@Override
	public void parseAnswer(byte[] answer) {

	}

	@Override
	public byte[] getDummyCelloMessage() {

		return null;
	}

}
