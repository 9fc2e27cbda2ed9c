/*
 * Edits a time-of-day setting. onSetInitialValue loads the persisted or default "HH:mm" string
 * into the time field. onBindDialogView copies that value into the picker built by
 * onCreateDialogView. onDialogClosed writes the picked value back through setTime, which stores it
 * and shows it as the summary. The bind and close steps use the picker, so they rely on the dialog
 * view having been created first.
 */
package de.braranex.wiatrack.wialon.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Preference that stores a time of day as an "HH:mm" string, edited with a 24 hour TimePicker.
 * The static helpers read the hour and minute of such a string.
 */
public class TimePreference extends DialogPreference {

	private static final String DEFAULT_TIME = "00:00";

	private String time = DEFAULT_TIME;

	private TimePicker picker = null;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static int getHour(String time) {
		// Takes the text before the first colon and trims it, so " 7:05" gives 7.
		return Integer.parseInt(time.split(":")[0].trim());
	}

	public static int getMinute(String time) {
		// Takes the text after the first colon, so "07:05" gives 5. A string with no colon throws
		// ArrayIndexOutOfBoundsException.
		return Integer.parseInt(time.split(":")[1].trim());
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return picker;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		picker.setCurrentHour(getHour(time));
		picker.setCurrentMinute(getMinute(time));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			picker.clearFocus();
			// Locale.US keeps ASCII digits and zero padding: hour 7 and minute 5 give "07:05",
			// which getHour and getMinute read back.
			String newTime = String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
			// A change listener can refuse the value; then neither the field nor the stored string
			// changes.
			if (callChangeListener(newTime)) {
				setTime(newTime);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// A null default, as when the XML declares none, falls back to "00:00".
		String value = defaultValue == null ? DEFAULT_TIME : defaultValue.toString();
		setTime(restorePersistedValue ? getPersistedString(value) : value);
	}

	private void setTime(String newTime) {
		time = newTime;
		persistString(newTime);
		setSummary(newTime);
	}
}
