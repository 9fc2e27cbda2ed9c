package de.braranex.wiatrack.wialon.util;

import android.content.SharedPreferences;

import java.util.Calendar;

public class AutostartTimeValidator {

	public static boolean isValid(SharedPreferences sp, long timeInMillis) {

		boolean valid = true;

		if (timeInMillis >= -1 && sp != null) {
			if (sp.getBoolean("ValidateAutostart", false)) {

				String sValidFrom = sp.getString("AutostartValidFrom", "");
				String sValidTo = sp.getString("AutostartValidTo", "");

				// Checking applies only when both bounds are set; otherwise every time passes.
				if (!"".equals(sValidFrom) && !"".equals(sValidTo)) {

					Calendar cValidFrom = getCalendarForTime(sValidFrom);
					Calendar cValidTo = getCalendarForTime(sValidTo);

					long lValidFrom = cValidFrom.getTimeInMillis();
					long lValidTo = cValidTo.getTimeInMillis();

					// Both ends are inclusive. An interval that spans midnight holds from its
					// start to the end of the day and from midnight to its end.
					if (lValidFrom > lValidTo) {
						valid = timeInMillis >= lValidFrom
								|| timeInMillis <= lValidTo;
					} else {
						valid = timeInMillis >= lValidFrom
								&& timeInMillis <= lValidTo;
					}
				}
			}
		}
		return valid;
	}

	private static Calendar getCalendarForTime(String time) {

		// Bounds take today's date in the default time zone, so only times on the current day can
		// match.
		Calendar result = Calendar.getInstance();

		result.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(time));
		result.set(Calendar.MINUTE, TimePreference.getMinute(time));
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);

		return result;
	}

}
