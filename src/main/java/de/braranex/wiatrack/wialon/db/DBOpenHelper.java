/*
 * Builds the SQLite schema for the messages and locations tables. onCreate creates both tables on
 * a fresh database. onUpgrade runs when the version given to the constructor is higher than the
 * stored one, and it drops both tables and creates them again.
 */
package de.braranex.wiatrack.wialon.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the messages and locations tables that DBHelper uses. The column order follows
 * Message.getDBColumns() and WiaTrackerLocation.getDBColumns().
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    /**
     * The null factory makes SQLite use its default cursor.
     */
    public DBOpenHelper(Context context, String name, int version) {
	super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
	// Only the messages table has a key. A row inserted without hidden stores 0. The locations
	// table has no key, so identical rows can exist side by side.
	db.execSQL("CREATE TABLE " + DBHelper.MESSAGES_TABLE_NAME + " ("
	        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, subject TEXT, messageText TEXT, "
	        + "date INTEGER, read INTEGER, sent INTEGER, incoming INTEGER, stop INTEGER, "
	        + "latitude REAL, longitude REAL, image TEXT, thumbnail TEXT, "
	        + "hidden INTEGER DEFAULT 0, sendStatus INTEGER)");
	db.execSQL("CREATE TABLE " + DBHelper.LOCATIONS_TABLE_NAME + " ("
	        + "time INTEGER, latitude REAL, longitude REAL, altitude REAL, speed REAL, "
	        + "bearing REAL, accuracy REAL, numOfSatellites INTEGER, paramString TEXT, "
	        + "sent INTEGER)");
    }

    /** Stored rows are dropped; both tables are created anew. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	db.execSQL("DROP TABLE IF EXISTS " + DBHelper.MESSAGES_TABLE_NAME);
	db.execSQL("DROP TABLE IF EXISTS " + DBHelper.LOCATIONS_TABLE_NAME);
	// The tables exist again only because of this call; without it the upgraded database would
	// have none.
	onCreate(db);
    }
}
