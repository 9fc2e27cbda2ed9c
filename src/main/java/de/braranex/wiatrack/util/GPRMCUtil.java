/*
 * Static helpers that build pieces of NMEA RMC sentences: UTC date and time strings, the XOR
 * checksum, coordinates in degrees-and-minutes form, speed in knots and hemisphere letters.
 */
package de.braranex.wiatrack.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GPRMCUtil {

	public static String getDDMMYYString(Date d) {
		// A new SimpleDateFormat is created on every call because instances are not thread-safe;
		// UTC makes the result independent of the device time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(d);
	}

	public static String getyyyyMMddString(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(d);
	}

	public static String getHHmmssSSSString(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss.SSS");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(d);
	}

	public static String getHHmmssString(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(d);
	}

	public static String calculateNMEAChecksum(String nmeaSentence) {
		// XOR of every character passed in, so the caller passes the text between '$' and '*'; the
		// result is lowercase hex, padded to two digits, for example 0x6 becomes "06".
		char checksum = 0;

		for (int i = 0; i < nmeaSentence.length(); i++) {
			checksum = (char) (checksum ^ nmeaSentence.charAt(i));
		}

		String result = Integer.toHexString(checksum);

		if (result.length() == 1) {
			result = "0" + result;
		}

		return result;
	}

	public static String convertCoordinateToNMEA(double d, boolean isLatitude) {
		int lengthDegrees = isLatitude ? 2 : 3;

		// The sign is dropped here; the hemisphere methods supply it as a letter.
		if (d <= 0) {
			d = d * -1;
		}

		int degrees = (int) d;
		// Zero-padding then keeping the last two or three digits gives, for example, degrees 8 as
		// "008" for a longitude.
		String sDegrees = "000" + degrees;
		sDegrees = sDegrees.substring(sDegrees.length() - lengthDegrees, sDegrees.length());

		// For 47.5768, minutes are about 34.608, giving roughly "4734.608"; the "0" prefix keeps
		// minutes below 10 at two integer digits.
		double minutes = (d - degrees) * 60;

		// Plain digits even below 0.001 minutes, where Double.toString would switch to E notation.
		return sDegrees + (minutes < 10 ? "0" : "") + BigDecimal.valueOf(minutes).toPlainString();
	}

	public static double convertMetersPerSecondToKnots(double mps) {
		// One m/s is 1.943844 knots, so 10 m/s gives 19.43844.
		return mps * 1.943844;
	}

	public static char getLatitudeHemisphere(double latitude) {
		// Values not above zero, including 0, map to 'S'; the same rule gives 'W' in
		// getLongitudeHemisphere.
		return latitude > 0 ? 'N' : 'S';
	}

	public static char getLongitudeHemisphere(double longitude) {
		return longitude > 0 ? 'E' : 'W';
	}

}
