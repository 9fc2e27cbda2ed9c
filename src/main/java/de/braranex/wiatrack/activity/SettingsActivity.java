/*
 * An Android settings screen built from a preference XML resource, together with the shared table
 * of preference key strings and default values used with the app's default SharedPreferences.
 * onCreate inflates the screen and keeps a reference to the default preferences, which onDestroy
 * then reads. Keep that order, because settings is null until onCreate has run. The static helpers
 * need no activity instance. They write a string setting, parse an integer that is stored as a
 * string, derive a default device identifier through a chain of fallbacks, and report whether the
 * Wi-Fi network is connected.
 */
package de.braranex.wiatrack.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.core.R;
import de.braranex.wiatrack.util.WiatrackLog;

/**
 * PreferenceActivity and addPreferencesFromResource are deprecated in the Android API, so the
 * warning is suppressed for the whole class as well as on onCreate.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

	public static final String TAG = "SettingsActivity";
	public static final String PREFERENCES = "Prefs";
	public static final String WIATRACK_PREFS = "WiaTrackPrefs";

	/**
	 * Protocol choices are stored as strings, not ints, so compare them with equals;
	 * DEFAULT_PROTOCOL below holds the same "1" as PROTOCOL_WIATRACK.
	 */
	public static final String PROTOCOL_WIATRACK = "1";
	public static final String PROTOCOL_WIATRACK_PRO = "2";

	/**
	 * A string marker rather than a number, so it can be stored and compared in the same
	 * string-valued preference entries as the other codes.
	 */
	public static final String NOT_INITIALIZED = "-1";

	public final static int DEFAULT_TRACCAR_SERVER_PORT = 5005;
	public static final int DEFAULT_TRACCAR_OSMAND_SERVER_PORT = 5055;
	public static final String DEFAULT_TRACCAR_SERVER_IP = "demo.traccar.org";
	public final static int DEFAULT_DOST_SERVER_PORT = 5542;
	public static final String DEFAULT_DOST_SERVER_IP = "203.0.113.20";
	public final static int DEFAULT_WIALON_SERVER_PORT = 20163;
	public final static int DEFAULT_WIALON_SERVER_WIATRACK_PRO_PORT = 20385;
	public final static int DEFAULT_WIALON_SERVER_WIATRACK_PORT = 20337;
	public final static int DEFAULT_WIALON_SERVER_IPS_PORT = 20332;
	public static final String DEFAULT_WIALON_SERVER_IP = "193.193.165.165";
	public final static int DEFAULT_GPSGATE_SERVER_PORT = 30175;
	public static final String DEFAULT_GPSGATE_SERVER_IP = "online.gpsgate.com";

	/**
	 * Set in onCreate to the process-wide application object.
	 */
	protected WiatrackApplication app;
	/**
	 * Assigned only in onCreate; onDestroy reads it and relies on onCreate having run first.
	 */
	SharedPreferences settings;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
		// Preferences inflated from this resource persist their values to the default
		// SharedPreferences, the same store fetched a few lines below, so reads through settings
		// see what the user edited here.
		addPreferencesFromResource(R.xml.settings);
		// The cast throws ClassCastException unless the manifest declares WiatrackApplication (or
		// a subclass) as the application class.
		app = (WiatrackApplication) getApplication();

		settings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// getString returns the "Not set" fallback only when the key is absent; if the Server
		// entry had been stored with a non-string type, SharedPreferences would throw
		// ClassCastException here.
		Log.d(TAG, "Server is: " + settings.getString(PREFERENCES_SERVER, "Not set"));
	}

	/**
	 * Writes one string value and blocks until it is stored, because commit is synchronous, unlike
	 * apply. The boolean that commit returns is discarded, so a failed write goes unnoticed by the
	 * caller.
	 */
	public static void saveStringSetting(SharedPreferences settings,
			final String preferenceName, String fieldValue) {
		android.content.SharedPreferences.Editor editor = settings.edit();
		editor.putString(preferenceName, fieldValue);
		editor.commit();
	}

	/**
	 * Keys under which values live in the default SharedPreferences. A PREFERENCES_* constant and
	 * its DEFAULT_* partner form a key/default pair; changing a key string orphans the value
	 * already saved under the old key.
	 */
	public final static String PREFERENCES_SERVER = "Server";
	public final static String PREFERENCES_PORT = "Port";
	public final static String PREFERENCES_SENDEVERY = "SendEvery";
	public final static String PREFERENCES_ID = "Id";
	public final static String PREFERENCES_PASSWORD = "Password";
	public final static String PREFERENCES_UNITPASSWORD = "UnitPassword";
	public final static String PREFERENCES_MEASUREEVERYSECONDS = "MeasureEverySeconds";
	public final static String PREFERENCES_MEASUREEVERYMETERS = "MeasureEveryMeters";
	public final static String PREFERENCES_SENDOLDLOCATIONS = "SendOldLocations";
	public final static String PREFERENCES_FILTERLOCATIONS = "FilterLocations";
	public final static String PREFERENCES_WRITELOG = "WriteLog";
	public final static String PREFERENCES_USEDBFORLOCATIONS = "UseDBForLocations";
	public final static String PREFERENCES_LOCATIONPROVIDER = "LocationProvider";
	public final static String PREFERENCES_STARTONPOWERCONNECTED = "StartOnPowerConnected";
	public final static String PREFERENCES_STOPONPOWERDISCONNECTED = "StopOnPowerDisconnected";
	public final static String PREFERENCES_ENABLEDAILYSTOP = "EnableDailyStop";
	public final static String PREFERENCES_DAILYSTOP = "DailyStop";
	public final static String PREFERENCES_TIMEOFFSET = "Timeoffset";
	public final static String PREFERENCES_MINSATELLITES = "MinSatellites";
	public final static String PREFERENCES_DEFAULTSATELLITES = "DefaultSatellites";
	public final static String PREFERENCES_MAXACCURACY = "MaxAccuracy";
	public final static String PREFERENCES_MEASUREEVERYDEGREES = "MeasureEveryDegrees";
	public final static String PREFERENCES_ENABLEDAILYSTART = "EnableDailyStart";
	public final static String PREFERENCES_DAILYSTART = "DailyStart";
	public final static String PREFERENCES_SAVETRACKTOFILE = "SaveTracksToFiles";
	public static final String PREFERENCES_TRACKFILESDIR = "TrackFilesDir";
	public static final String PREFERENCES_USESAVEDLASTKNOWNPOSITON = "UseSavedLastKnownPositon";
	public static final String PREFERENCES_STOPTIMEOUT = "StopTimeout";
	public static final String PREFERENCES_USEGPSONPARAMETER = "UseGPSOnParameter";
	public static final String PREFERENCES_GPSONPARAMETERNAME = "GPSOnParameterName";
	public static final String DEFAULT_GPSONPARAMETERNAME = "gpson";
	public static final int DEFAULT_GPSONPARAMETERTYPE = 1;
	public static final String DEFAULT_SOSPARAMETERNAME = "SOS";
	public static final String PREFERENCES_SOSPARAMETERNAME = "SOSParameterName";
	public static final String PREFERENCES_SOSPARAMETERTYPE = "SOSParameterType";
	public static final int DEFAULT_SOSPARAMETERTYPE = 1;
	public static final String PREFERENCES_SOSPARAMETERVALUE = "SOSParameterValue";
	public static final int DEFAULT_SOSPARAMETERVALUE = 1;
	public static final String PREFERENCES_USEONLINEPARAMETER = "UseOnlineParameter";
	public static final String PREFERENCES_ONLINEPARAMETERNAME = "OnlineParameterName";
	public static final String DEFAULT_ONLINEPARAMETERNAME = "online";
	public static final int DEFAULT_ONLINEPARAMETERTYPE = 1;
	public static final String PREFERENCES_USEOBD = "UseOBD";
	public static final String PREFERENCES_USEHODOMETERPARAMETER = "UseHodometerParameter";
	public static final String PREFERENCES_HODOMETERPARAMETERNAME = "HodometerParameterName";
	public static final String PREFERENCES_HODOMETERVALUE = "HodometerValue";
	public static final String DEFAULT_HODOMETERPARAMETERNAME = "DIST";
	public static final String PREFERENCES_USEBATTERYLEVELPARAMETER = "UseBatteryLevelParameter";
	public static final String PREFERENCES_BATTERYLEVELPARAMETERNAME = "BatteryLevelParameterName";
	public static final String DEFAULT_BATTERYLEVELPARAMETERNAME = "b";
	public static final String PREFERENCES_BATTERYLEVELUNITS = "BatteryLevelUnits";
	public static final int DEFAULT_BATTERYLEVELUNITS = 1;
	public final static String PREFERENCES_USESTATUSPARAMETER = "UseStatusParameter";
	public final static String PREFERENCES_STATUSPARAMETERNAME = "StatusParameterName";
	public final static String DEFAULT_STATUSPARAMETERNAME = "STATUS";
	public final static String PREFERENCES_STATUSPARAMETERTYPE = "StatusParameterType";
	public final static int DEFAULT_STATUSPARAMETERTYPE = 1;
	public final static String PREFERENCES_STATUSPARAMETERVALUES = "StatusParameterValues";
	/**
	 * Three entries separated by newlines. Each entry has four semicolon-separated fields: a
	 * label, a number, an Android #AARRGGBB colour literal and a boolean. Code that edits this
	 * default should keep that shape.
	 */
	public final static String DEFAULT_STATUSPARAMETERVALUES = "Occupied;0;#FFFF0000;false\nVacant;1;#FF00FF00;true\nPause;2;#FF3BB7FB;false";
	public static final String PREFERENCES_BIGBUTTONS = "BigButtons";
	public final static String PREFERENCES_SENDSTATUSPARAMETERONSWITCHONLY = "SendStatusParameterOnSwitchOnly";
	public static final String PREFERENCES_RESENDRECENTLOCATION = "ResendRecentLocation";
	public static final String PREFERENCES_REPLACETIME = "ReplaceTime";
	public static final String PREFERENCES_ALLOWEDNUMBERS = "AllowedNumbers";
	public static final String PREFERENCES_REMOTECONTROL = "RemoteControl";
	public static final String PREFERENCES_SHOWSOSBUTTON = "ShowSOSButton";
	public static final String PREFERENCES_AUTOSTART = "Autostart";
	public static final String PREFERENCES_DELETEMESSAGESAUTOMATICALLY = "DeleteMessagesAutomatically";
	public static final String PREFERENCES_CLEANCACHE = "CleanCache";
	public static final String PREFERENCES_CLEANCACHEDELAY = "CleanCacheDelay";
	public static final int DEFAULT_CLEANCACHEDELAY = 0;
	public static final String PREFERENCES_LOCATIONRESPONSE = "LocationResponse";
	/**
	 * The template contains the tokens %LAT% and %LON% where coordinates are meant to go.
	 */
	public static final String DEFAULT_LOCATIONRESPONSE = "http://maps.google.com/maps?q=%LAT%+%LON%&z=17";
	public static final String PREFERENCES_AUTOSTARTVALIDTO = "AutostartValidTo";
	public static final String PREFERENCES_AUTOSTARTVALIDFROM = "AutostartValidFrom";
	public static final String PREFERENCES_VALIDATEAUTOSTART = "ValidateAutostart";
	public static final String PREFERENCES_IMAGEWIDTH = "ImageWidth";
	public static final int DEFAULT_IMAGEWIDTH = 400;
	public static final String PREFERENCES_IMAGEHEIGHT = "ImageHeight";
	public static final int DEFAULT_IMAGEHEIGHT = 300;
	public static final String PREFERENCES_CAMERATAKEPHOTOSONDEMAND = "CameraTakePhotosOnDemand";
	public static final String PREFERENCES_CAMERAFACING = "CameraFacing";
	public static final int DEFAULT_CAMERAFACING = 0;
	public static final String PREFERENCES_CAMERAAUTOFOCUS = "CameraAutofocus";
	public static final String PREFERENCES_SERIALNUMBER = "SerialNumber";
	public static final String PREFERENCES_USEREASONPARAMETER = "UseReasonParameter";
	public static final String PREFERENCES_REASONPARAMETERNAME = "ReasonParameterName";
	public static final String DEFAULT_REASONPARAMETERNAME = "REASON";
	public static final String PREFERENCES_USEMESSAGENUMBERPARAMETER = "UseMessageNumberParameter";
	public static final String PREFERENCES_MESSAGENUMBERPARAMETERNAME = "MessageNumberParameterName";
	public static final String DEFAULT_MESSAGENUMBERPARAMETERNAME = "MSGNUM";
	public static final String PREFERENCES_MINMETERS_LOCATIONUPDATE = "MinMetersLocationUpdate";
	public static final int DEFAULT_MIN_METERS_LOCATION_UPDATE = 1;
	public static final String PREFERENCES_MINSECONDS_LOCATIONUPDATE = "MinSecondsLocationUpdate";
	public static final int DEFAULT_MIN_SECONDS_LOCATION_UPDATE = 1;
	public static final String LOCATIONPROVIDER_GPS = "gps";
	public static final String LOCATIONPROVIDER_GPS_AND_NETWORK = "gpsandnetwork";
	public static final String LOCATIONPROVIDER_NETWORK = "network";
	public static final String LOCATIONPROVIDER_FUSED = "fused";
	/**
	 * Holds the same "gps" string as LOCATIONPROVIDER_GPS, so the default matches one of the four
	 * provider codes above.
	 */
	public static final String DEFAULT_LOCATIONPROVIDER = "gps";

	public static final String PREFERENCES_MAXSPEED = "MaxSpeed";
	public static final String PREFERENCES_MINSPEED = "MinSpeed";
	public static final int DEFAULT_MAXSPEED = 300;
	public static final int DEFAULT_MINSPEED = 3;
	public static final int DEFAULT_MAXACCURACY = 35;
	public static final int DEFAULT_MOVEMENTRADIUS = 30;
	public static final int DEFAULT_MINSATELLITES = 4;
	public static final int DEFAULT_DEFAULT_SATELLITES = 7;
	public static final int DEFAULT_DEFAULT_SPEED = 50;
    /**
     * Returns a compile-time constant, so the reference to DEFAULT_MEASURE_EVERY_METERS declared
     * below it is legal and already initialised.
     */
    public static int getDefaultMeasureEveryMeters() {
        return DEFAULT_MEASURE_EVERY_METERS;
    }
	public static final int DEFAULT_MEASURE_EVERY_METERS = 35;
    public static int getDefaultMeasureEverySeconds() {
        return DEFAULT_MEASURE_EVERY_SECONDS;
    }
	public static final int DEFAULT_MEASURE_EVERY_SECONDS = 5;
	public static final int DEFAULT_MEASURE_EVERY_DEGREES = 12;
	public static final int DEFAULT_STOPTIMEOUT = 60;
	public static final int DEFAULT_AREALCONTROL_SERVER_PORT = 21543;
	public static final String DEFAULT_AREALCONTROL_SERVER_IP = "203.0.113.10";
	public static final String DEFAULT_PROTOCOL = "1";

	public static final int DEFAULT_DELETELOCATIONSAUTOMATICALLY = 3;
	public static final String PREFERENCES_DELETELOCATIONSAUTOMATICALLY = "DeleteLocationsAutomatically";
	public static final int DEFAULT_DELETEMESSAGESAUTOMATICALLY = 2;
	public static final String PREFERENCES_USEMOVEMENTSTATUSPARAMETER = "UseMovementStatusParameter";
	public static final String PREFERENCES_MOVEMENTSTATUSPARAMETERNAME = "MovementStatusParameterName";
	public static final String DEFAULT_MOVEMENTSTATUSPARAMETERNAME = "MVMNTSTS";
	public static final String PREFERENCES_MOVEMENTRADIUS = "MovementRadius";
	public static final int DEFAULT_ACCELEROMETER_GAP = 30;
	/**
	 * Uses the same key string as PREFERENCES_ACCELEROMETERTIMEOUT below, so both names read and
	 * write one stored entry.
	 */
	public static final String PREFERENCES_ACCELEROMETER_GAP = "AccelerometerTimeout";
	public static final float DEFAULT_ACCELEROMETER_THRESHOLD = (float) 1.2;
	/**
	 * Shares its key with PREFERENCES_ACCELEROMETERTHRESHOLD below; the float default here and the
	 * int default DEFAULT_ACCELEROMETERTHRESHOLD are separate constants attached to that one
	 * entry.
	 */
	public static final String PREFERENCES_ACCELEROMETER_THRESHOLD = "AccelerometerThreshold";
	public static final String PREFERENCES_ACCELEROMETER_ENABLED = "AccelerometerEnabled";
	public static final int DEFAULT_ACCELEROMETERTIMEOUT = 30;
	public static final int DEFAULT_ACCELEROMETERTHRESHOLD = 12;
	public static final String PREFERENCES_ACCELEROMETERTIMEOUT = "AccelerometerTimeout";
	public static final String PREFERENCES_ACCELEROMETERTHRESHOLD = "AccelerometerThreshold";
    public final static String PREFERENCES_RESTART_AFTER_SECONDS = "RestartAfterSeconds";
	public final static int DEFAULT_RESTART_AFTER_SECONDS = 300;
    public final static String PREFERENCES_RELOADAGPSAFTERSECONDS = "ReloadAGPSAfterSeconds";
    /**
     * Same key string as PREFERENCES_RELOADAGPSAFTERSECONDS, and the two defaults below are both
     * 420, so either pair of names reaches the same setting.
     */
    public final static String PREFERENCES_RELOAD_AGPS_AFTER_SECONDS = "ReloadAGPSAfterSeconds";
	public final static int DEFAULT_RELOADAGPSAFTERSECONDS = 420;
    public final static int DEFAULT_RELOAD_AGPS_AFTER_SECONDS = 420;
	public static final String DEFAULT_UNITPASSWORD = "NA";
	public static final String PREFERENCES_STARTONDOCKCONNECTED = "StartOnDockConnected";
	public static final String PREFERENCES_STARTSERVICEONAPPSTARTUP = "StartOnAppStartUp";
	public static final String PREFERENCES_STOPONDOCKDISCONNECTED = "StopOnDockDisconnected";
	public static final int DEFAULT_CHECKSERVICERUNNINGINTERVAL = 300;
	public static final String PREFERENCES_CHECKSERVICERUNNINGINTERVAL = "CheckServiceRunningInterval";
	public static final String PREFERENCES_CHECKFORUPDATES = "CheckForUpdates";
	/**
	 * These behaviour codes are strings, while the ON_WLAN_ONLY/ALWAYS/NEVER codes below are ints;
	 * read each with the accessor that matches how it is stored.
	 */
	public static final String NONEWLOCATIONSBEHAVIOUR_RESENDRECENT = "1";
	public static final String NONEWLOCATIONSBEHAVIOUR_DONOTHING = "0";
	public static final String NONEWLOCATIONSBEHAVIOUR_SENDEMPTY = "2";
	public static final String PREFERENCES_NONEWLOCATIONSBEHAVIOUR = "NoNewLocationsBehaviour";
	public static final String PREFERENCES_DEFAULTSPEED = "DefaultSpeed";
	/**
	 * Int codes 0, 1 and 2; isConnectedOnWiFi supplies the Wi-Fi test that an ON_WLAN_ONLY choice
	 * depends on.
	 */
	public static final int ON_WLAN_ONLY = 2;
	public static final int ALWAYS = 1;
	public static final int NEVER = 0;
	public static final String PREFERENCES_SERVICEFILESDIR = "ServiceFilesDir";
	public final static String PREFERENCES_NAVIGATION = "ConnectedNavigation";
	public static final String PREFERENCES_PROTOCOL = "Protocol";
	/**
	 * Navigation-target codes stored as strings under PREFERENCES_NAVIGATION. NONE is "0" and
	 * GENERIC is "100", so the codes are not one contiguous range.
	 */
	public final static String GOOGLE_MAPS = "1";
	public final static String YANDEX_KARTY = "2";
	public final static String YANDEX_KARTY_ONLINE = "3";
	public final static String SHTURMANN = "4";
	public final static String CITYGUIDE = "5";
	public final static String GOOGLE_NAVIGATION = "6";
	public final static String SYGIC = "7";
	public final static String YANDEX_NAVIGATOR = "8";
    public final static String AREALPILOT_NAVI = "10";
    public final static String NONE = "0";
	public final static String GENERIC = "100";
	public final static int DEFAULT_SEND_EVERY = 60;
    public static int getDefaultSendEvery() {
        return DEFAULT_SEND_EVERY;
    }

	public static final String PREFERENCES_DOST_ID = "DOST_Id";
	public static final String PREFERENCES_DOST_ENABLED = "DOST_Enabled";
	public static final String PREFERENCES_DOST_PORT = "DOST_Port";
	public static final String PREFERENCES_DOST_SERVER = "DOST_Server";
	public static final String PREFERENCES_DOST_SENDEVERY = "DOST_SendEvery";
	public static final String PREFERENCES_DELETELOGONAPPSTART = "DeleteLogOnAppStart";
	public static final String PREFERENCES_PLAYSOUNDONMESSAGERECEIVE = "PlaySoundOnMessageReceive";
	public static final String PREFERENCES_CONFIRM_ALARMS_AUTOMATICALLY = "ConfirmAlarmsAutomatically";
	public static final String PREFERENCES_CONFIRM_RECEIVED_MESSAGES = "ConfirmReceivedMessages";
	public static final String PREFERENCES_HIDE_NOTIFICATION_ON_MESSAGES_TAB = "HideNotificationOnMessagesTab";

	/**
	 * Tries three sources in order and stops at the first non-null one: the telephony device ID,
	 * then the platform ANDROID_ID, then a fixed literal. The chosen value is logged and returned,
	 * so the method never returns null.
	 */
	public static String getDefaultID(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String id = null;
		// Without the needed phone-state permission, getDeviceId throws SecurityException. The
		// catch logs this and leaves id null, so the next fallback runs instead of the app
		// crashing.
		try {
			id = telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			WiatrackLog.logI("getDeviceId() not allowed.");
		}
		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// This last fallback makes every device that reaches this point get the same ID, so
			// values from this branch cannot tell devices apart.
			if (id == null)
				id = "123456789012345";
		}

		WiatrackLog.logI("Generated default id: " + id);

		return id;
	}

	/**
	 * Checks only the Wi-Fi network entry, not which network is currently active. It returns true
	 * whenever Wi-Fi is connected, even while traffic goes over another connection.
	 */
	public static boolean isConnectedOnWiFi(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnected();

	}

	/**
	 * Integer settings are kept as strings, so this reads the string and parses it. When the key
	 * is missing, getString returns the default rendered as text, which parses back to the same
	 * number: with default 60, the text "60" gives 60.
	 */
	public static int fetchIntSettingsValue(SharedPreferences prefs,
			String key, int default_value) {
		int result = default_value;
		// Example: stored "30" gives 30, while stored "abc", "" or " 30" (note the space) throw
		// NumberFormatException. The empty catch then leaves result at default_value. A value
		// stored with a non-string type throws ClassCastException instead, which is not caught
		// here.
		try {
			result = Integer.parseInt(prefs.getString(key, "" + default_value));
		} catch (NumberFormatException e) {
		}
		;
		return result;
	}

	/**
	 * Returns false for every context and does not read PREFERENCES_CHECKFORUPDATES.
	 */
	public static boolean isCheckForUpdates(Context context){
		return false;
	}
}
