/*
 * Stores and retrieves tracker messages and recorded locations in a local SQLite database through
 * one writable connection that is opened in the constructor and shared by every method until
 * cleanup closes it. Writers turn model objects into ContentValues with booleans saved as 1 or 0.
 * Readers rebuild the objects by reading cursor columns at fixed positions, so the order returned
 * by each model's getDBColumns must match those positions. Locations are found by their fix time
 * rather than a row id, which is how the update, delete and mark-as-sent calls pick them. Read
 * failures are caught and logged, and the caller gets null or a possibly partial list.
 */
package de.braranex.wiatrack.wialon.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.model.WiaTrackerLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Each instance builds its own open-helper object in the constructor, so two instances hold two
 * separate connection handles.
 */
public class DBHelper {
    public static final int DB_VERSION = 17;

    public static final String MESSAGES_TABLE_NAME = "messages";

    public static final String LOCATIONS_TABLE_NAME = "locations";

    public static final String TAG = "DBHelper";

    public static final String DB_NAME = "arealcontroldb";

    /**
     * Created per instance with the name "WR_DATA" and version 1; it supplies the connection in
     * establishDb.
     */
    private DBOpenHelper dbOpenHelper;

    /**
     * The single connection used by every method; it is set in the constructor, cleared to null by
     * cleanup, and no code in this class reopens it.
     */
    private SQLiteDatabase db;

    /**
     * Application object used for writeToLog; the cast in the constructor throws
     * ClassCastException if the application context is not a WiatrackApplication.
     */
    private WiatrackApplication mApp;

    public DBHelper(Context context) {
	dbOpenHelper = new DBOpenHelper(context, "WR_DATA", 1);
	mApp = (WiatrackApplication) context.getApplicationContext();
	// Opening here means every later insert, update or query runs on an already open handle.
	establishDb();
    }

    /** gets the database that is used */
    private void establishDb() {
	// The null check keeps a second call from replacing a connection that is already open.
	if (db == null) {
	    db = dbOpenHelper.getWritableDatabase();
	}
    }

    /** cleanup in a controled way */
    public void cleanup() {
	if (db != null) {
	    // Resetting the field after close makes a repeated cleanup do nothing instead of closing
	    // twice.
	    db.close();
	    db = null;
	}
    }

    /** add a new entry to the database */
    public void insert(Message message) {
	// No _id is put, and the id given to the new row is neither returned nor written back into the
	// message object.
	ContentValues cv = new ContentValues();
	cv.put("subject", message.getSubject());
	cv.put("messageText", message.getMessageText());
	cv.put("date", message.getDate());
	cv.put("read", message.isRead());
	cv.put("sent", message.isSent());
	cv.put("incoming", message.isIncoming());
	cv.put("stop", message.isStopMessage());
	cv.put("latitude", message.getLatitude());
	cv.put("longitude", message.getLongitude());
	// Image and thumbnail URIs are stored in their string form, or as SQL NULL when absent, and
	// the readers below turn them back into Uri objects.
	cv.put("image", (message.getImage() != null) ? message.getImage()
	        .toString() : null);
	cv.put("thumbnail",
	        (message.getThumbnail() != null) ? message.getThumbnail()
	                .toString() : null);
	cv.put("hidden", message.isHidden());
	// Stored as given; getSendingFromToday and getNumOfSendingFromToday select rows where this
	// value is 1 or less.
	cv.put("sendStatus", message.getSendingStatus());

	try {
	    // insertOrThrow reports failures by throwing SQLException, which is caught and logged
	    // below; the -1 check also covers a failure reported through the return value.
	    long ret = db.insertOrThrow(MESSAGES_TABLE_NAME, null, cv);
	    if (ret == -1) {
		Log.e(TAG, "Error during insert");
	    }
	} catch (SQLException e) {
	    Log.e(TAG, "SQLException during insert :" + e.getMessage());
	}
    }

    /** add a new entry to the database */
    public void insertLocation(WiaTrackerLocation location) {
	// The fix time stored here is what later identifies the row for updateLocation,
	// deleteLocation, getLocation and markLocationAsSent.
	ContentValues cv = new ContentValues();
	cv.put("time", location.getTime());
	cv.put("latitude", location.getLatitude());
	cv.put("longitude", location.getLongitude());
	cv.put("altitude", location.getAltitude());
	cv.put("speed", location.getSpeed());
	cv.put("bearing", location.getBearing());
	cv.put("accuracy", location.getAccuracy());
	cv.put("numOfSatellites", location.getNumberOfSatellites());
	// The parameter string is kept as raw text and becomes a parameter set again only in readers
	// that parse it.
	cv.put("paramString", location.getParameterString());
	cv.put("sent", location.isSent());

	try {
	    Log.v(TAG, "Inserting " + cv);
	    Log.v(TAG, "Inserting time" + location.getTime());
	    long ret = db.insertOrThrow(LOCATIONS_TABLE_NAME, null, cv);
	    if (ret == -1) {
		Log.e(TAG, "Error during insert");
	    }
	} catch (SQLException e) {
	    Log.e(TAG, "SQLException during insert :" + e.getMessage());
	}
    }

    /** update an entry in the database */
    public void update(Message message) {
	// Rewrites every column of the row whose _id equals message.getId(). A message whose id
	// matches no row changes nothing, and no error is raised.
	ContentValues cv = new ContentValues();
	cv.put("subject", message.getSubject());
	cv.put("messageText", message.getMessageText());
	cv.put("date", message.getDate());
	cv.put("read", message.isRead());
	cv.put("sent", message.isSent());
	cv.put("incoming", message.isIncoming());
	cv.put("stop", message.isStopMessage());
	cv.put("latitude", message.getLatitude());
	cv.put("longitude", message.getLongitude());
	cv.put("image", (message.getImage() != null) ? message.getImage()
	        .toString() : null);
	cv.put("thumbnail",
	        (message.getThumbnail() != null) ? message.getThumbnail()
	                .toString() : null);
	cv.put("hidden", message.isHidden());
	cv.put("sendStatus", message.getSendingStatus());
	db.update(MESSAGES_TABLE_NAME, cv, "_id=" + message.getId(), null);
    }

    /** update an entry in the database */
    public void updateLocation(WiaTrackerLocation location) {
	ContentValues cv = new ContentValues();
	cv.put("time", location.getTime());
	cv.put("latitude", location.getLatitude());
	cv.put("longitude", location.getLongitude());
	cv.put("altitude", location.getAltitude());
	cv.put("speed", location.getSpeed());
	cv.put("bearing", location.getBearing());
	cv.put("accuracy", location.getAccuracy());
	cv.put("numOfSatellites", location.getNumberOfSatellites());
	cv.put("paramString", location.getParameterString());
	cv.put("sent", location.isSent());

	// Matches on time, so every stored row with the same fix time receives these values.
	db.update(LOCATIONS_TABLE_NAME, cv, "time=" + location.getTime(), null);
    }

    /**
     * Sets only the sent flag. It then writes to the application log how many rows the timestamp
     * matched: zero, exactly one, or more than one when several fixes share a time.
     */
    public void markLocationAsSent(long timeStamp) {
	ContentValues cv = new ContentValues();
	cv.put("sent", true);
	int rowsAffected = db.update(LOCATIONS_TABLE_NAME, cv, "time="
	        + timeStamp, null);
	if (rowsAffected == 0) {
	    mApp.writeToLog("No locations found to mark as sent. Timestamp:"
	            + timeStamp);
	} else if (rowsAffected == 1) {
	    mApp.writeToLog("Location marked as sent. Timestamp:" + timeStamp);
	} else {
	    mApp.writeToLog("Too many locations found to mark as sent. Timestamp:"
	            + timeStamp);
	}
    }

    public int deleteAllLocations() {
	return db.delete(LOCATIONS_TABLE_NAME, null, null);
    }

    public int deleteAllSentLocations() {
	// Unsent rows are kept so they can still be delivered; the return value is the number of rows
	// deleted.
	return db.delete(LOCATIONS_TABLE_NAME, "sent=1", null);
    }

    public int deleteHiddenMessages() {
	return db.delete(MESSAGES_TABLE_NAME, "hidden=1", null);
    }

    /**
     * Removes sent fixes older than the cutoff. For a timestamp of 5000, a sent row at time 4999
     * is deleted and one at 5000 stays.
     */
    public int deleteSentLocationsBeforeTimestamp(long timestamp) {
	return db.delete(LOCATIONS_TABLE_NAME, "sent=1 AND time < " + timestamp,
	        null);
    }

    /**
     * Always limits the delete to outgoing messages; the row count returned by the general method
     * is dropped.
     */
    public void deleteOutgoingTextMessagesBeforeTimestamp(boolean onlyUnsent, long timestamp) {
	deleteTextMessagesBeforeTimestamp(true, onlyUnsent, timestamp);
    }

    /**
     * Builds the filter step by step. For example, (true, true, 1000) gives "date < 1000 AND
     * incoming=0 AND sent=0", while (false, false, 1000) deletes every message dated before 1000.
     */
    public int deleteTextMessagesBeforeTimestamp(boolean outgoingOnly, boolean onlyUnsent, long timestamp) {
        String filter = "date < " + timestamp;
        if (outgoingOnly) {
            filter += " AND incoming=0";
        }
        if (onlyUnsent) {
            filter += " AND sent=0";
        }
        
        return db.delete(MESSAGES_TABLE_NAME, filter, null);
    }
    
    /** delete all entries of the database */
    public void deleteAll() {
	// Removes every message row, hidden or not; the locations table is not touched.
	db.delete(MESSAGES_TABLE_NAME, null, null);
    }

    /** delete one entry of the database */
    public void deleteLocation(long timestamp) {
	// Deletes every row with exactly this fix time; a time with no row deletes nothing.
	db.delete(LOCATIONS_TABLE_NAME, "time=" + timestamp,
	        null);
    }

    /** delete one entry of the database */
    public void delete(long id) {
	// Removes the row with this _id; an id that matches no row deletes nothing.
	db.delete(MESSAGES_TABLE_NAME, "_id=" + id, null);
    }

    /** delete one entry of the database */
    public void delete(String subject) {
	// The subject is bound as a selection argument rather than written into the clause; a null
	// subject becomes the text "null" through String.valueOf.
	db.delete(MESSAGES_TABLE_NAME, "subject=?",
	        new String[] { String.valueOf(subject) });
    }

    /** gets the message that matches the given id */
    public Message get(long id) {
	// Returns null when no row has this id or when the query throws SQLException; the finally
	// block closes the cursor in every case.
	Message message = null;
	Cursor messagesCursor = null;

	try {
	    messagesCursor = db.query(true, MESSAGES_TABLE_NAME,
	            Message.getDBColumns(), "_id = '" + id + "'", null, null,
	            null, null, null);
	    // Only the first row is read, since an id is expected to match at most one row.
	    if (messagesCursor.getCount() > 0) {
		messagesCursor.moveToFirst();

		message = new Message();

		// Columns are read by position 0 to 13, so Message.getDBColumns must list the columns in
		// the same order these setters use: _id, subject, messageText, date, read, sent, incoming,
		// stop, latitude, longitude, image, thumbnail, hidden, sendStatus.
		message.setId(messagesCursor.getLong(0));

		message.setSubject(messagesCursor.getString(1));

		String messageText = messagesCursor.getString(2);
		message.setMessageText(messageText);

		message.setDate(messagesCursor.getLong(3));

		// if column has value 1, then the return is true, otherwise
		// false
		message.setRead(messagesCursor.getInt(4) == 1);

		message.setSent(messagesCursor.getInt(5) == 1);

		message.setIncoming(messagesCursor.getInt(6) == 1);

		message.setStopMessage(messagesCursor.getInt(7) == 1);

		message.setLatitude(messagesCursor.getDouble(8));
		message.setLongitude(messagesCursor.getDouble(9));

		// A stored NULL leaves the image unset instead of parsing a null string.
		String uriString = messagesCursor.getString(10);
		if (uriString != null) {
		    message.setImage(Uri.parse(uriString));
		}
		uriString = messagesCursor.getString(11);
		if (uriString != null) {
		    message.setThumbnail(Uri.parse(uriString));
		}

		message.setHidden(messagesCursor.getInt(12) == 1);

		message.setSendingStatus(messagesCursor.getInt(13));
	    }
	} catch (SQLException e) {
	    Log.v(TAG, "Can't fetch message from DB", e);
	} finally {
	    if (messagesCursor != null && !messagesCursor.isClosed()) {
		messagesCursor.close();
	    }
	}

	return message;
    }

    /** gets the location that matches the given timestamp */
    public Location getLocation(long timestamp) {
	// Declared to return a Location but builds a WiaTrackerLocation, so callers that need the
	// tracker fields must cast. It returns null when no row has this time.
	WiaTrackerLocation location = null;
	Cursor locationsCursor = null;

	try {
	    locationsCursor = db.query(true, LOCATIONS_TABLE_NAME,
	            WiaTrackerLocation.getDBColumns(), "time = '" + timestamp
	                    + "'", null, null, null, null, null);
	    if (locationsCursor.getCount() > 0) {
		locationsCursor.moveToFirst();

		// Each result wraps a fresh GPS-provider Location, with 0 as the second constructor
		// argument. Every value is then overwritten from the row.
		Location gpsLocation = new Location(
		        LocationManager.GPS_PROVIDER);

		location = new WiaTrackerLocation(gpsLocation, (byte) 0);

		location.setTime(locationsCursor.getLong(0));

		location.setLatitude(locationsCursor.getDouble(1));

		location.setLongitude(locationsCursor.getDouble(2));

		location.setAltitude(locationsCursor.getDouble(3));

		location.setSpeed(locationsCursor.getFloat(4));

		location.setBearing(locationsCursor.getFloat(5));

		location.setAccuracy(locationsCursor.getFloat(6));

		// The satellite count is narrowed to a byte, so a stored 200 would read back as -56.
		location.setNumberOfSatellites((byte) locationsCursor.getInt(7));

		String paramString = locationsCursor.getString(8);
		// The stored text is turned back into the parameter set; unlike getLocations, this method
		// always parses.
		location.setParameters(WiaTrackerLocation.parseParameterString(paramString));

		location.setSent(locationsCursor.getInt(9) == 1);
	    }
	} catch (SQLException e) {
	    Log.v(TAG, "Can't fetch location from DB", e);
	} finally {
	    if (locationsCursor != null && !locationsCursor.isClosed()) {
		locationsCursor.close();
	    }
	}

	return location;
    }

    /** gets the first outgoing message that has not been sent */
    public Message getFirstUnsent() {
	// Returns one outgoing (incoming=0) unsent message, or null. No ORDER BY is given, so which
	// matching row comes first follows the database's own row order, not the date.
	Message message = null;
	Cursor messagesCursor = null;

	try {
	    messagesCursor = db.query(true, MESSAGES_TABLE_NAME,
	            Message.getDBColumns(), "sent = 0" + " and incoming = 0",
	            null, null, null, null, null);
	    if (messagesCursor.getCount() > 0) {
		messagesCursor.moveToFirst();

		message = new Message();

		message.setId(messagesCursor.getLong(0));

		message.setSubject(messagesCursor.getString(1));

		String messageText = messagesCursor.getString(2);
		message.setMessageText(messageText);

		message.setDate(messagesCursor.getLong(3));

		// if column has value 1, then the return is true, otherwise
		// false
		message.setRead(messagesCursor.getInt(4) == 1);

		message.setSent(messagesCursor.getInt(5) == 1);

		message.setIncoming(messagesCursor.getInt(6) == 1);

		message.setStopMessage(messagesCursor.getInt(7) == 1);

		message.setLatitude(messagesCursor.getDouble(8));
		message.setLongitude(messagesCursor.getDouble(9));

		String uriString = messagesCursor.getString(10);
		if (uriString != null) {
		    message.setImage(Uri.parse(uriString));
		}
		uriString = messagesCursor.getString(11);
		if (uriString != null) {
		    message.setThumbnail(Uri.parse(uriString));
		}

		message.setHidden(messagesCursor.getInt(12) == 1);

		message.setSendingStatus(messagesCursor.getInt(13));
	    }
	} catch (SQLException e) {
	    Log.v(TAG, "Can't fetch message from DB", e);
	} finally {
	    if (messagesCursor != null && !messagesCursor.isClosed()) {
		messagesCursor.close();
	    }
	}

	return message;
    }

    /** gets the first not sent location, starting with the oldest */
    public WiaTrackerLocation getFirstUnsentLocation() {
	WiaTrackerLocation location = null;
	Cursor locationsCursor = null;

	try {
	    // Ordering by time ascending puts the oldest unsent fix first, so alternating this call
	    // with markLocationAsSent works through the backlog in recording order.
	    locationsCursor = db.query(true, LOCATIONS_TABLE_NAME,
	            WiaTrackerLocation.getDBColumns(), "sent = 0", null, null,
	            null, "time ASC", null);
	    if (locationsCursor.getCount() > 0) {
		locationsCursor.moveToFirst();

		Location gpsLocation = new Location(
		        LocationManager.GPS_PROVIDER);
		
		location = new WiaTrackerLocation(gpsLocation, (byte) 0);

		location.setTime(locationsCursor.getLong(0));

		location.setLatitude(locationsCursor.getDouble(1));

		location.setLongitude(locationsCursor.getDouble(2));

		location.setAltitude(locationsCursor.getDouble(3));

		location.setSpeed(locationsCursor.getFloat(4));

		location.setBearing(locationsCursor.getFloat(5));

		location.setAccuracy(locationsCursor.getFloat(6));

		location.setNumberOfSatellites((byte) locationsCursor.getInt(7));

		location.setParameters(WiaTrackerLocation.parseParameterString(locationsCursor.getString(8)));

		// if column has value 1, then the return is true, otherwise
		// false
		location.setSent(locationsCursor.getInt(9) == 1);
		mApp.writeToLog("Fetched unsent location with timestamp: " + location.getTime());
	    }
	} catch (SQLException e) {
	    Log.v(TAG, "Can't fetch first unsent location from DB", e);
	} finally {
	    if (locationsCursor != null && !locationsCursor.isClosed()) {
		locationsCursor.close();
	    }
	}

	return location;
    }

    /** gets all messages in the database */
    public List<Message> getAll(boolean includeHiddenMessages) {
	// Returns an empty list, never null, when nothing matches or when the query fails before any
	// row is read.
	ArrayList<Message> messageList = new ArrayList<Message>();
	Cursor messagesCursor = null;

	try {

	    String where = null;
	    // When hidden messages are included, the where clause stays null, which selects every row.
	    if (! includeHiddenMessages) {
		where = "hidden=0";
	    }

	    // The orderBy "date" sorts ascending, so the oldest message comes first in the list.
	    messagesCursor = db.query(MESSAGES_TABLE_NAME, Message
	            .getDBColumns(), where, null, null, null, "date");

	    Message message;
	    int numberOfRows = messagesCursor.getCount();
	    // The row count is taken before moving, so with zero rows the loop body never runs and the
	    // false return of moveToFirst has no effect.
	    messagesCursor.moveToFirst();
	    for (int i = 0; i < numberOfRows; i++) {
		message = new Message();
		message.setId(messagesCursor.getLong(0));

		message.setSubject(messagesCursor.getString(1));

		String messageText = messagesCursor.getString(2);
		message.setMessageText(messageText);

		message.setDate(messagesCursor.getLong(3));

		// if column has value 1, then the return is true, otherwise
		// false
		message.setRead(messagesCursor.getInt(4) == 1);

		message.setSent(messagesCursor.getInt(5) == 1);

		message.setIncoming(messagesCursor.getInt(6) == 1);

		message.setStopMessage(messagesCursor.getInt(7) == 1);

		message.setLatitude(messagesCursor.getDouble(8));
		message.setLongitude(messagesCursor.getDouble(9));

		String uriString = messagesCursor.getString(10);
		if (uriString != null) {
		    message.setImage(Uri.parse(uriString));
		}
		uriString = messagesCursor.getString(11);
		if (uriString != null) {
		    message.setThumbnail(Uri.parse(uriString));
		}

		message.setHidden(messagesCursor.getInt(12) == 1);

		message.setSendingStatus(messagesCursor.getInt(13));

		messageList.add(message);

		// Advancing at the end of each pass keeps the cursor in step with the loop counter.
		messagesCursor.moveToNext();
	    }
	} catch (SQLException e) {
	    Log.v(TAG, "Can't fetch all messages from DB", e);
	} finally {
	    if (messagesCursor != null && !messagesCursor.isClosed()) {
		messagesCursor.close();
	    }
	}

	return messageList;
    }

    /** gets all messages in the database dated since the start of today */
    public List<Message> getAllFromToday(boolean includeHiddenMessages) {
	ArrayList<Message> messageList = new ArrayList<Message>();
	Cursor messagesCursor = null;

	try {
	    // Clearing hour, minute, second and millisecond gives local midnight today. At 14:30 the
	    // cutoff is 00:00 of the same day, so messages from the evening before are left out.
	    Calendar calendar = Calendar.getInstance();
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);
	    
	    String where = "date >= " + calendar.getTimeInMillis();

	    if (! includeHiddenMessages) {
		where += " AND hidden=0";
	    }

	    messagesCursor = db.query(MESSAGES_TABLE_NAME, Message
	            .getDBColumns(), where, null, null, null, "date");

	    Message message = null;
	    int numberOfRows = messagesCursor.getCount();
	    messagesCursor.moveToFirst();
	    for (int i = 0; i < numberOfRows; i++) {
		message = new Message();
		message.setId(messagesCursor.getLong(0));

		message.setSubject(messagesCursor.getString(1));

		String messageText = messagesCursor.getString(2);
		message.setMessageText(messageText);

		message.setDate(messagesCursor.getLong(3));

		// if column has value 1, then the return is true, otherwise
		// false
		message.setRead(messagesCursor.getInt(4) == 1);

		message.setSent(messagesCursor.getInt(5) == 1);

		message.setIncoming(messagesCursor.getInt(6) == 1);

		message.setStopMessage(messagesCursor.getInt(7) == 1);

		message.setLatitude(messagesCursor.getDouble(8));
		message.setLongitude(messagesCursor.getDouble(9));

		String uriString = messagesCursor.getString(10);
		if (uriString != null) {
		    message.setImage(Uri.parse(uriString));
		}
		uriString = messagesCursor.getString(11);
		if (uriString != null) {
		    message.setThumbnail(Uri.parse(uriString));
		}

		message.setHidden(messagesCursor.getInt(12) == 1);

		message.setSendingStatus(messagesCursor.getInt(13));

		messageList.add(message);

		messagesCursor.moveToNext();
	    }
	} catch (SQLException e) {
	    Log.v(TAG, "Can't fetch all messages from DB", e);
	} finally {
	    if (messagesCursor != null && !messagesCursor.isClosed()) {
		messagesCursor.close();
	    }
	}

	return messageList;
    }

    /** gets all messages of the last 24 hours with a send status of at most 1 */
    public List<Message> getSendingFromToday(){
	ArrayList<Message> messageList = new ArrayList<Message>();
	Cursor messagesCursor = null;

	try {
	    Calendar calendar = Calendar.getInstance();
	    // Unlike getAllFromToday, this is a rolling window: at 14:30 the cutoff is 14:30 one day
	    // earlier.
	    calendar.add(Calendar.HOUR, -24);
	    
	    // Selects rows whose sendStatus is 1 or less; hidden messages are not filtered out here.
	    String where = "date >= " + calendar.getTimeInMillis() + " AND sendStatus <= 1";

	    messagesCursor = db.query(MESSAGES_TABLE_NAME, Message
	            .getDBColumns(), where, null, null, null, "date");

	    Message message = null;
	    int numberOfRows = messagesCursor.getCount();
	    messagesCursor.moveToFirst();
	    for (int i = 0; i < numberOfRows; i++) {
		message = new Message();
		message.setId(messagesCursor.getLong(0));

		message.setSubject(messagesCursor.getString(1));

		String messageText = messagesCursor.getString(2);
		message.setMessageText(messageText);

		message.setDate(messagesCursor.getLong(3));

		// if column has value 1, then the return is true, otherwise
		// false
		message.setRead(messagesCursor.getInt(4) == 1);

		message.setSent(messagesCursor.getInt(5) == 1);

		message.setIncoming(messagesCursor.getInt(6) == 1);

		message.setStopMessage(messagesCursor.getInt(7) == 1);

		message.setLatitude(messagesCursor.getDouble(8));
		message.setLongitude(messagesCursor.getDouble(9));

		String uriString = messagesCursor.getString(10);
		if (uriString != null) {
		    message.setImage(Uri.parse(uriString));
		}
		uriString = messagesCursor.getString(11);
		if (uriString != null) {
		    message.setThumbnail(Uri.parse(uriString));
		}

		message.setHidden(messagesCursor.getInt(12) == 1);

		message.setSendingStatus(messagesCursor.getInt(13));

		messageList.add(message);

		messagesCursor.moveToNext();
	    }
	} catch (SQLException e) {
	    Log.v(TAG, "Can't fetch all messages from DB", e);
	} finally {
	    if (messagesCursor != null && !messagesCursor.isClosed()) {
		messagesCursor.close();
	    }
	}

	return messageList;
    }
    
  /**
   * Uses the same rolling 24-hour window and status filter as getSendingFromToday, so at the same
   * moment it matches that list's size. It returns 0 if the query throws.
   */
  public int getNumOfSendingFromToday(){
	Cursor messagesCursor = null;

	int ret = 0;
	try {
	    Calendar calendar = Calendar.getInstance();
	    calendar.add(Calendar.HOUR, -24);
	    
	    String where = "date >= " + calendar.getTimeInMillis() + " AND sendStatus <= 1";

	    messagesCursor = db.query(MESSAGES_TABLE_NAME, Message
	            .getDBColumns(), where, null, null, null, "date");

	    ret = messagesCursor.getCount();

	} catch (SQLException e) {
	    Log.v(TAG, "Can't fetch all messages from DB", e);
	} finally {
	    if (messagesCursor != null && !messagesCursor.isClosed()) {
		messagesCursor.close();
	    }
	}

	return ret;
    }

    
    /**
     * Get all locations from the backing database.
     * 
     * @return A list of locations ordered by ascending fix time.
     */
    public List<WiaTrackerLocation> getAllLocations() {
	// A null where clause selects every row, sent or not.
	return getLocations(null);
    }

    /**
     * Get all locations that have not been sent.
     * 
     * @return A list of unsent locations ordered by ascending fix time.
     */
    public List<WiaTrackerLocation> getAllUnsentLocations() {
	return getLocations("sent = 0");
    }

    /**
     * limit is the text of the SQL LIMIT clause; for example, "50" gives the 50 oldest unsent
     * fixes.
     */
    public List<WiaTrackerLocation> getUnsentLocations(String limit) {
	return getLocations("sent = 0", limit);
    }

    /**
     * Get all locations that match the given WHERE criteria. Locations are
     * ordered by ascending fix time.
     * 
     * @param where
     *            A string selection for the WHERE part in the underlying
     *            database.
     * @return A list of locations matching the given criteria.
     */
    public List<WiaTrackerLocation> getLocations(String where) {
	return getLocations(where, null);
    }

    /**
     * Get all locations that match the given WHERE criteria. Locations are
     * ordered by ascending fix time. Locations are parsed, meaning that all the
     * sensor data is read from the database.
     * 
     * @param where
     *            A string selection for the WHERE part in the underlying
     *            database.
     * @param limit
     *            Limit the number of records returned.
     * @return A list of locations matching the given criteria.
     */
    public List<WiaTrackerLocation> getLocations(String where, String limit) {
	// Delegates with parse set to true, so each row's parameter string is decoded.
	return getLocations(where, limit, true);
    }

    /**
     * Retrieve locations from the database.
     * 
     * @param where
     *            A where clause to filter the database.
     * @param limit
     *            The value for the LIMIT clause of the query.
     * @param parse
     *            Parse the whole record including the locations sensor data.
     * @return The list of locations that match the given criteria.
     */
    public List<WiaTrackerLocation> getLocations(String where, String limit,
	    boolean parse) {
	// Returns an empty list when nothing matches. On SQLException the error goes to the
	// application log, and the rows read so far are returned.
	ArrayList<WiaTrackerLocation> locations = new ArrayList<WiaTrackerLocation>();
	Cursor locationsCursor = null;

	try {
	    // The limit applies after the time ordering, so a limit of "10" returns the ten earliest
	    // matching fixes.
	    locationsCursor = db.query(LOCATIONS_TABLE_NAME,
		    WiaTrackerLocation.getDBColumns(), where, null, null, null,
		    "time ASC", limit);

	    WiaTrackerLocation location;
	    int numberOfRows = locationsCursor.getCount();
	    locationsCursor.moveToFirst();
	    for (int i = 0; i < numberOfRows; i++) {
		Location gpsLocation = new Location(
		        LocationManager.GPS_PROVIDER);
		
		location = new WiaTrackerLocation(gpsLocation, (byte) 0);

		location.setTime(locationsCursor.getLong(0));

		location.setLatitude(locationsCursor.getDouble(1));

		location.setLongitude(locationsCursor.getDouble(2));

		location.setAltitude(locationsCursor.getDouble(3));

		location.setSpeed(locationsCursor.getFloat(4));

		location.setBearing(locationsCursor.getFloat(5));

		location.setAccuracy(locationsCursor.getFloat(6));

		location.setNumberOfSatellites((byte) locationsCursor.getInt(7));

		// Without parsing, this method never sets the location's parameters, which skips decoding
		// when only position, time and the sent flag are needed.
		if (parse) {
		    location.setParameters(WiaTrackerLocation.parseParameterString(locationsCursor.getString(8)));
		}

		// if column has value 1, then the return is true, otherwise
		// false
		location.setSent(locationsCursor.getInt(9) == 1);

		locations.add(location);

		locationsCursor.moveToNext();
	    }
	} catch (SQLException e) {
	    mApp.writeToLog("Can't fetch location from DB." + e);
	} finally {
	    if (locationsCursor != null && !locationsCursor.isClosed()) {
		locationsCursor.close();
	    }
	}

	return locations;
    }

    public long countUnsentLocations() {
	// Counts the rows in SQL without building location objects, which is cheaper than taking the
	// size of getAllUnsentLocations.
	String sql = "SELECT COUNT(*) FROM " + LOCATIONS_TABLE_NAME + " WHERE sent=0";
	SQLiteStatement statement = db.compileStatement(sql);

	try {
	    return statement.simpleQueryForLong();
	} finally {
	    // The compiled statement is closed even when the query throws; an SQLException here is not
	    // caught and reaches the caller.
	    statement.close();
	}
    }
    
}
