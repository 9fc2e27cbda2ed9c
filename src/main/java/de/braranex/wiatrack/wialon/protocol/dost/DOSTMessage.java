/*
 * Formats one tracked location as a DOST text line of the form
 * ID#…+TM#…+DT#…+LT#…+LN#…+AT#…+SP#…+CO#…, and builds a keep-alive variant that has a placeholder
 * in every value field. The unit identifier is a static field shared by all instances, so
 * setIdentifier must be called before a line is built. getLocationString reads every value from
 * the WiaTrackerLocation it holds or is given, not from the instance's numeric fields. Times and
 * dates are written in UTC.
 */
package de.braranex.wiatrack.wialon.protocol.dost;

import de.braranex.wiatrack.model.WiaTrackerLocation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DOSTMessage {

	/**
	 * Static, so the latest setIdentifier call applies to every message built afterwards.
	 */
	private static String identifier;

	private double longitude = 0d;
	private double latitude = 0d;
	private double altitude = 0d;
	private short speed = 0;
	private short course = 0;
	private byte numberOfSatellites = 0;

	/**
	 * Source for getLocationString() and toString(); null until setLocation is called.
	 */
	WiaTrackerLocation mLocation = null;

	public void setLocation(WiaTrackerLocation location) {
		mLocation = location;
	}

	public WiaTrackerLocation getLocation() {
		return mLocation;
	}

	public static void setIdentifier(String identifier) {
		DOSTMessage.identifier = identifier;
	}

	public static String getIdentifier() {
		return DOSTMessage.identifier;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public short getSpeed() {
		return speed;
	}

	public void setSpeed(short speed) {
		this.speed = speed;
	}

	public short getCourse() {
		return course;
	}

	public void setCourse(short course) {
		this.course = course;
	}

	public byte getNumberOfSatellites() {
		return numberOfSatellites;
	}

	public void setNumberOfSatellites(byte numberOfSatellites) {
		this.numberOfSatellites = numberOfSatellites;
	}

	public String getLocationString() {
		return getLocationString(this.getLocation());
	}

	/**
	 * Builds the DOST location string for the given location.
	 * 
	 * @param location
	 * @return the location string, or null if no location is given
	 */
	public String getLocationString(WiaTrackerLocation location) {
		if (location == null) {
			return null;
		}

		Date date = new Date(location.getTime());

		// Example: latitude 52.5 gives "52.500000", altitude 34.9 gives 34 because the cast
		// truncates, 10 m/s gives SP#36, and bearing 359.7 gives 359; Locale.US keeps a dot as
		// decimal separator on any device.
		String retString = "ID#" + DOSTMessage.identifier + "+TM#" + getTimeString(date) + "+DT#" + getDateString(date) + "+LT#" + String.format(Locale.US, "%.6f", location.getLatitude()) + "+LN#"
				+ String.format(Locale.US, "%.6f", location.getLongitude()) + "+AT#" + (int) location.getAltitude() + "+SP#"
				+ (int) convertMetersPerSecondToKilometersPerHour(location.getSpeed()) + "+CO#" + (int) location.getBearing();

		return retString;
	}

	/**
	 * Get a location string with no location data for keep alive.
	 */
	public static String getEmptyLocationString(String identifier, String placeholder, long time) {
		// Takes the identifier as a parameter instead of the static field; the runnable passes
		// "NaN", so all five value fields read "NaN".
		Date date = new Date(time);

		String retString = "ID#" + identifier + "+TM#" + getTimeString(date) + "+DT#" + getDateString(date) + "+LT#" + placeholder + "+LN#" + placeholder + "+AT#" + placeholder + "+SP#"
				+ placeholder + "+CO#" + placeholder;

		return retString;
	}

	public static String getTimeString(Date date) {
		// A new formatter per call because SimpleDateFormat keeps mutable state; UTC makes
		// 3,600,000 ms after the epoch print as 01:00:00 on any device.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	public static String getDateString(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	@Override
	public String toString() {
		// Unlike getLocationString, this returns an empty string rather than null when no location
		// is set.
		if (mLocation != null) {
			return getLocationString(mLocation);
		} else {
			return "";
		}
	}

	/**
	 * 
	 * @param ms
	 * @return Speed in km/h
	 */
	public static double convertMetersPerSecondToKilometersPerHour(double ms) {

		// 1 m/s is 3600 m per hour, i.e. 3.6 km/h; 10 m/s gives 36.0.
		return (ms * 3.6);
	}

}
