package de.braranex.wiatrack.util;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class is for creating a Location object from the NmeaString. The Nmea
 * String contains GPS information.
 */

public class NMEAMessageParsingUtil {

	private static final String TAG = "NMEAMessageParsingUtil";

	// Reads an RMC (position, speed, course, time) or GGA (position, altitude, satellites)
	// sentence; returns null for other sentences and for sentences without a fix.
	// to simulate this in the emulator, you can send an NMEA sentence:
	// ./adb -e emu geo nmea GPRMC,081408.000,A,4734.6070,N,00812.8820,E,10.08,21.83,250313,,,A*6C

	public static Location parseLocationFromNmeaString(String nmeaString) {
		if (nmeaString == null) {
			return null;
		}
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		Log.d(TAG, "NMEA string:" + nmeaString);

		String[] f = nmeaString.split(",");
		if (f[0].matches("\\$?..RMC") && f.length > 9 && "A".equals(f[2])) {
			loc.setLatitude(parseLatitude(f[3], f[4]));
			loc.setLongitude(parseLongitude(f[5], f[6]));
			loc.setSpeed((float) (parseTolerantDouble(f[7]) * 1852 / 3600)); // knots to m/s
			loc.setBearing((float) parseTolerantDouble(f[8]));
			long date = parseDateMillisFromRMCString(nmeaString);
			if (date >= 0 && f[1].length() >= 6) {
				loc.setTime(date + parseTolerantInt(f[1].substring(0, 2)) * 3600000L
						+ parseTolerantInt(f[1].substring(2, 4)) * 60000L
						+ (long) (parseTolerantDouble(f[1].substring(4)) * 1000));
			}
		} else if (f[0].matches("\\$?..GGA") && f.length > 9 && parseTolerantInt(f[6]) > 0) {
			loc.setLatitude(parseLatitude(f[2], f[3]));
			loc.setLongitude(parseLongitude(f[4], f[5]));
			loc.setAltitude(parseTolerantDouble(f[9]));
			Bundle extras = new Bundle();
			extras.putInt("satellites", parseTolerantInt(f[7]));
			loc.setExtras(extras);
		} else {
			return null;
		}

		return loc;
	}

	/**
	 * Returns midnight UTC of the sentence's DDMMYY field, or -1 when the field is missing or
	 * malformed.
	 */
	public static long parseDateMillisFromRMCString(String rmcString) {
		if (rmcString == null) {
			return -1;
		}
		Log.d(TAG, "NMEA string:" + rmcString);

		// $GPRMC,
		// 1: 124314.597,
		// 2: A,
		// 3: 4026.5481,
		// 4: N,
		// 5: 07956.2762,
		// 6: W,
		// 7: 0.26,
		// 8: 118.90,
		// 9: 130213, <- DDMMYY
		// 10: ,
		// 11: A*55

		String[] elements = rmcString.split(",");

		if (elements == null || elements.length <= 10) {
			return -1;
		}

		// Accepts any two-character talker, such as $GPRMC or $GNRMC.
		if (!elements[0].matches("\\$..RMC")) {
			return -1;
		}

		if (elements[9] == null || elements[9].length() != 6) {
			return -1;
		}

		String dateString = elements[9];

		int day, month, year;

		try {
			day = Integer.parseInt(dateString.substring(0, 2));
			month = Integer.parseInt(dateString.substring(2, 4));
			year = Integer.parseInt(dateString.substring(4, 6));
		} catch (NumberFormatException e) {
			return -1;
		}

		// The calendar is lenient, so out-of-range values like day 00 roll into a neighbouring
		// date instead of failing. YY is read as 2000+YY.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

		// MONTH in calendar starts with 0 (0 - January)
		cal.set(2000 + year, month - 1, day, 0, 0, 0);
		// The calendar starts at the current time, so its milliseconds must be cleared as well.
		cal.set(Calendar.MILLISECOND, 0);

		long millis = cal.getTime().getTime();

		Log.d(TAG, "day:" + day + " / month:" + month + " / year:" + year);
		Log.d(TAG, "millis calculated:" + millis);
		return millis;
	}

	/**
	 * Parse the String str to a double value for the incoming parameters.
	 * 
	 * @param str to be parsed
	 * 
	 * @return parsed double
	 */

	public static double parseTolerantDouble(final String str) {
		double result = 0;
		try {
			result = Double.parseDouble(str);
		} catch (NumberFormatException e) {
			result = 0;
		}
		return result;
	}

	/**
	 * Parse the String str to a integer value for the incoming parameters.
	 * 
	 * @param str
	 *            to be parsed
	 * 
	 * @return parsed integer
	 */

	public static int parseTolerantInt(final String str) {
		int result = 0;
		try {
			result = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			result = 0;
		}
		return result;
	}

	/**
	 * Parse the latitude from the given Strings for the incoming parameters.
	 * 
	 * @param latitude
	 *            to be parsed
	 * @param NorthSouth
	 *            either N or S
	 * 
	 * @return latitude in decimal degrees, negative for S.
	 */

	public static double parseLatitude(final String latitude, final String NorthSouth) {
		final double num;
		if (latitude.length() > 0) {
			final int pos = latitude.indexOf(".") - 2;
			final double minutes = Double.parseDouble(latitude.substring(pos, latitude.length()));
			final double degree = Double.parseDouble(latitude.substring(0, pos));
			num = degree + minutes / 60;
			if (NorthSouth.equals("S")) {
				return -num;
			} else {
				return num;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Parse the longitude from the given Strings for the incoming parameters.
	 * 
	 * @param longitude
	 *            to be parsed
	 * @param OstWest
	 *            either E or W
	 * 
	 * @return longitude in decimal degrees, negative for W.
	 */

	public static double parseLongitude(final String longitude, final String OstWest) {
		final double num;
		if (longitude.length() > 0) {
			final int pos = longitude.indexOf(".") - 2;
			final double minutes = Double.parseDouble(longitude.substring(pos, longitude.length()));
			final double degree = Double.parseDouble(longitude.substring(0, pos));
			num = degree + minutes / 60;
			if (OstWest.equals("W")) {
				return -num;
			} else {
				return num;
			}
		} else {
			return 0;
		}
	}

}
