/*
 * Keeps a static registry that maps each preference key to its kind (string or boolean) and its
 * default value, so callers can look up defaults and check a key's kind by name.
 * initPreferenceList must run before getDefaultValue or getAllPreferenceKeys, and before the kind
 * checks get a non-empty key, because the shared map stays null until then. Initialisation fills
 * in the string defaults first, some taken from the application object, then the boolean ones.
 * Lookups of unknown keys give null or false, and the int, float and long checks always answer
 * false, so every registered key is either a string or a boolean.
 */
package de.braranex.wiatrack.preferences;

import android.hardware.Camera.CameraInfo;
import android.location.LocationManager;

import de.braranex.wiatrack.WiatrackApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WiatrackPreference
{
	/**
	 * The stored Type alone decides whether isPreferenceString or isPreferenceBoolean answers
	 * true; the Java type of the default follows whichever constructor overload was used.
	 */
	private enum Type { STRING, BOOLEAN };
	/**
	 * These two constants hold the same text as the keys registered with empty string defaults in
	 * addAllStringPreferences.
	 */
	public static final String PREFERENCES_IPSPARAMETERSMASK = "IPSParametersMask";
	public static final String PREFERENCES_STATUSMASK = "StatusMask";
	
	private Type mType;
	private String mKey;
	private Object mDefaultValue;
	/**
	 * Package-private and shared by all instances; null until initPreferenceList runs, so a lookup
	 * before that throws NullPointerException.
	 */
	static Map<String, WiatrackPreference> mAllPreferences;

	/**
	 * Needs the application object because the Port, Server, ServiceFilesDir and TrackFilesDir
	 * defaults come from it and are read once per call here.
	 */
	public static void initPreferenceList(WiatrackApplication app)
	{
		// A new map on each call, so calling initPreferenceList again rebuilds every entry from
		// scratch.
		mAllPreferences = new HashMap<String, WiatrackPreference>();
		addAllStringPreferences(app);
		addAllBooleanPreferences();
	}
	
	/**
	 * Every default here is stored as a String, numeric ones too, so "12" is a String and callers
	 * parse it themselves. A key put twice keeps only the later entry, because HashMap.put
	 * replaces it; AccelerometerTimeout appears twice with the same "30", so one entry remains.
	 */
	private static void addAllStringPreferences(WiatrackApplication app)
	{
		mAllPreferences.put("AccelerometerThreshold", new WiatrackPreference(Type.STRING, "AccelerometerThreshold", "12"));
		mAllPreferences.put("AccelerometerTimeout", new WiatrackPreference(Type.STRING, "AccelerometerTimeout", "30"));
		mAllPreferences.put("AllowedNumbers", new WiatrackPreference(Type.STRING, "AllowedNumbers", ".*"));
		mAllPreferences.put("CheckForUpdates", new WiatrackPreference(Type.STRING, "CheckForUpdates", "2"));
		mAllPreferences.put("AutostartValidFrom", new WiatrackPreference(Type.STRING, "AutostartValidFrom", "08:00"));
		mAllPreferences.put("AutostartValidTo", new WiatrackPreference(Type.STRING, "AutostartValidTo", "18:00"));
		mAllPreferences.put("DailyStart", new WiatrackPreference(Type.STRING, "DailyStart", "08:00"));
		mAllPreferences.put("DailyStop", new WiatrackPreference(Type.STRING, "DailyStop", "18:00"));
		// An empty string is the default for Id, Password, SerialNumber, UnitPassword and the two
		// mask keys, so callers see "" rather than null for these.
		mAllPreferences.put("Id", new WiatrackPreference(Type.STRING, "Id", ""));
		mAllPreferences.put("LocationResponse", new WiatrackPreference(Type.STRING, "LocationResponse", "http://maps.google.com/maps?q=%LAT%+%LON%&z=17"));
		mAllPreferences.put("MaxSpeed", new WiatrackPreference(Type.STRING, "MaxSpeed", "300"));
		mAllPreferences.put("MeasureEveryDegrees", new WiatrackPreference(Type.STRING, "MeasureEveryDegrees", "12"));
		mAllPreferences.put("MeasureEveryMeters", new WiatrackPreference(Type.STRING, "MeasureEveryMeters", "35"));
		mAllPreferences.put("MeasureEverySeconds", new WiatrackPreference(Type.STRING, "MeasureEverySeconds", "5"));
		mAllPreferences.put("MinMetersLocationUpdate", new WiatrackPreference(Type.STRING, "MinMetersLocationUpdate", "1"));
		mAllPreferences.put("MinSecondsLocationUpdate", new WiatrackPreference(Type.STRING, "MinSecondsLocationUpdate", "1"));
		mAllPreferences.put("ConnectedNavigation", new WiatrackPreference(Type.STRING, "ConnectedNavigation", "100"));
		mAllPreferences.put("Password", new WiatrackPreference(Type.STRING, "Password", ""));
		// Concatenating with "" turns the application's default port into its string form, keeping
		// the all-strings rule of this method.
		mAllPreferences.put("Port", new WiatrackPreference(Type.STRING, "Port", "" + app.getDefaultPort()));
		mAllPreferences.put("Protocol", new WiatrackPreference(Type.STRING, "Protocol", "1"));
		mAllPreferences.put("SendEvery", new WiatrackPreference(Type.STRING, "SendEvery", "60"));
		mAllPreferences.put("SerialNumber", new WiatrackPreference(Type.STRING, "SerialNumber", ""));
		mAllPreferences.put("Server", new WiatrackPreference(Type.STRING, "Server", app.getDefaultServer()));
		mAllPreferences.put("ServiceFilesDir", new WiatrackPreference(Type.STRING, "ServiceFilesDir", app.getDefaultServiceFilesDir()));
		mAllPreferences.put("SOSDelay", new WiatrackPreference(Type.STRING, "SOSDelay", "5"));
		mAllPreferences.put("TrackFilesDir", new WiatrackPreference(Type.STRING, "TrackFilesDir", app.getDefaultTrackFilesDir()));
		mAllPreferences.put("UnitPassword", new WiatrackPreference(Type.STRING, "UnitPassword", ""));
		// The default is the Android framework's provider-name string for GPS, stored as text like
		// the other entries.
		mAllPreferences.put("LocationProvider", new WiatrackPreference(Type.STRING, "LocationProvider", LocationManager.GPS_PROVIDER));
		mAllPreferences.put("IPSParametersMask", new WiatrackPreference(Type.STRING, "IPSParametersMask", ""));
		mAllPreferences.put("StatusMask", new WiatrackPreference(Type.STRING, "StatusMask", ""));
	  mAllPreferences.put("HodometerParameterName", new WiatrackPreference(Type.STRING, "HodometerParameterName", "DIST"));
	  mAllPreferences.put("HodometerValue", new WiatrackPreference(Type.STRING, "HodometerValue", "0"));
	  mAllPreferences.put("MaxAccuracy", new WiatrackPreference(Type.STRING, "MaxAccuracy", "35"));
	  mAllPreferences.put("MinSatellites", new WiatrackPreference(Type.STRING, "MinSatellites", "4"));
	  mAllPreferences.put("MinSpeed", new WiatrackPreference(Type.STRING, "MinSpeed", "3"));
	  mAllPreferences.put("DeleteLocationsAutomatically", new WiatrackPreference(Type.STRING, "DeleteLocationsAutomatically", "3"));
	  mAllPreferences.put("DeleteMessagesAutomatically", new WiatrackPreference(Type.STRING, "DeleteMessagesAutomatically", "2"));
	  mAllPreferences.put("AccelerometerTimeout", new WiatrackPreference(Type.STRING, "AccelerometerTimeout", "30"));
	  mAllPreferences.put("BatteryLevelParameterName", new WiatrackPreference(Type.STRING, "BatteryLevelParameterName", "b"));
	  mAllPreferences.put("BatteryLevelUnits", new WiatrackPreference(Type.STRING, "BatteryLevelUnits", "1"));
	  // The Android back-camera constant is 0, so this default is the string "0".
	  mAllPreferences.put("CameraFacing", new WiatrackPreference(Type.STRING, "CameraFacing", "" + CameraInfo.CAMERA_FACING_BACK));
	  mAllPreferences.put("ImageHeight", new WiatrackPreference(Type.STRING, "ImageHeight", "300"));
	  mAllPreferences.put("ImageWidth", new WiatrackPreference(Type.STRING, "ImageWidth", "400"));
	  mAllPreferences.put("MessageNumberParameterName", new WiatrackPreference(Type.STRING, "MessageNumberParameterName", "MSGNUM"));
	  mAllPreferences.put("MovementRadius", new WiatrackPreference(Type.STRING, "MovementRadius", "30"));
	  mAllPreferences.put("MovementStatusParameterName", new WiatrackPreference(Type.STRING, "MovementStatusParameterName", "MVMNTSTS"));
	  mAllPreferences.put("ReasonParameterName", new WiatrackPreference(Type.STRING, "ReasonParameterName", "REASON"));
	  mAllPreferences.put("ReloadAGPSAfterSeconds", new WiatrackPreference(Type.STRING, "ReloadAGPSAfterSeconds", "420"));
	  mAllPreferences.put("RestartAfterSeconds", new WiatrackPreference(Type.STRING, "RestartAfterSeconds", "300"));
	  mAllPreferences.put("SOSParameterName", new WiatrackPreference(Type.STRING, "SOSParameterName", "SOS"));
	  mAllPreferences.put("SOSParameterType", new WiatrackPreference(Type.STRING, "SOSParameterType", "1"));
	  mAllPreferences.put("SOSParameterValue", new WiatrackPreference(Type.STRING, "SOSParameterValue", "1"));
	  mAllPreferences.put("StatusParameterName", new WiatrackPreference(Type.STRING, "StatusParameterName", "STATUS"));
	  mAllPreferences.put("StatusParameterType", new WiatrackPreference(Type.STRING, "StatusParameterType", "1"));
	  // The default holds three newline-separated entries, each made of four semicolon-separated
	  // fields; whatever reads it has to split on both separators.
	  mAllPreferences.put("StatusParameterValues", new WiatrackPreference(Type.STRING, "StatusParameterValues", "Occupied;0;#FFFF0000;false\nVacant;1;#FF00FF00;true\nPause;2;#FF3BB7FB;false"));
	  mAllPreferences.put("StopTimeout", new WiatrackPreference(Type.STRING, "StopTimeout", "60"));
	  mAllPreferences.put("GPSOnParameterName", new WiatrackPreference(Type.STRING, "GPSOnParameterName", "gpson"));
	  mAllPreferences.put("OnlineParameterName", new WiatrackPreference(Type.STRING, "OnlineParameterName", "online"));
	  mAllPreferences.put("CleanCacheDelay", new WiatrackPreference(Type.STRING, "CleanCacheDelay", "0"));
	  mAllPreferences.put("NoNewLocationsBehaviour", new WiatrackPreference(Type.STRING, "NoNewLocationsBehaviour", "0"));
	  mAllPreferences.put("CheckServiceRunningInterval", new WiatrackPreference(Type.STRING, "CheckServiceRunningInterval", "300"));
	}
	
	/**
	 * Each boolean default is boxed to Boolean when stored in the Object field.
	 * AccelerometerEnabled is put twice with false, so the map keeps one entry for it.
	 */
	private static void addAllBooleanPreferences()
	{
		mAllPreferences.put("AccelerometerEnabled", new WiatrackPreference(Type.BOOLEAN, "AccelerometerEnabled", false));
		mAllPreferences.put("Autostart", new WiatrackPreference(Type.BOOLEAN, "Autostart", false));
		mAllPreferences.put("ValidateAutostart", new WiatrackPreference(Type.BOOLEAN, "ValidateAutostart", false));
		mAllPreferences.put("DeleteLogOnAppStart", new WiatrackPreference(Type.BOOLEAN, "DeleteLogOnAppStart", true));
		mAllPreferences.put("EnableDailyStart", new WiatrackPreference(Type.BOOLEAN, "EnableDailyStart", false));
		mAllPreferences.put("EnableDailyStop", new WiatrackPreference(Type.BOOLEAN, "EnableDailyStop", false));
		mAllPreferences.put("RemoteControl", new WiatrackPreference(Type.BOOLEAN, "RemoteControl", false));
		mAllPreferences.put("ReplaceTime", new WiatrackPreference(Type.BOOLEAN, "ReplaceTime", false));
		mAllPreferences.put("SaveTracksToFiles", new WiatrackPreference(Type.BOOLEAN, "SaveTracksToFiles", false));
		mAllPreferences.put("SendOldLocations", new WiatrackPreference(Type.BOOLEAN, "SendOldLocations", true));
		mAllPreferences.put("StartOnDockConnected", new WiatrackPreference(Type.BOOLEAN, "StartOnDockConnected", false));
		mAllPreferences.put("StartOnPowerConnected", new WiatrackPreference(Type.BOOLEAN, "StartOnPowerConnected", false));
		mAllPreferences.put("StartOnAppStartUp", new WiatrackPreference(Type.BOOLEAN, "StartOnAppStartUp", false));
		mAllPreferences.put("StopOnDockDisconnected", new WiatrackPreference(Type.BOOLEAN, "StopOnDockDisconnected", false));
		mAllPreferences.put("StopOnPowerDisconnected", new WiatrackPreference(Type.BOOLEAN, "StopOnPowerDisconnected", false));
		mAllPreferences.put("Timeoffset", new WiatrackPreference(Type.BOOLEAN, "Timeoffset", false));
		mAllPreferences.put("UseDBForLocations", new WiatrackPreference(Type.BOOLEAN, "UseDBForLocations", true));
		mAllPreferences.put("WriteLog", new WiatrackPreference(Type.BOOLEAN, "WriteLog", false));
		mAllPreferences.put("FilterLocations", new WiatrackPreference(Type.BOOLEAN, "FilterLocations", true));
		mAllPreferences.put("UseHodometerParameter", new WiatrackPreference(Type.BOOLEAN, "UseHodometerParameter", false));
		mAllPreferences.put("UseOBD", new WiatrackPreference(Type.BOOLEAN, "UseOBD", false));
		mAllPreferences.put("AccelerometerEnabled", new WiatrackPreference(Type.BOOLEAN, "AccelerometerEnabled", false));
		mAllPreferences.put("CameraAutofocus", new WiatrackPreference(Type.BOOLEAN, "CameraAutofocus", true));
		mAllPreferences.put("CameraTakePhotosOnDemand", new WiatrackPreference(Type.BOOLEAN, "CameraTakePhotosOnDemand", false));
		mAllPreferences.put("PlaySoundOnMessageReceive", new WiatrackPreference(Type.BOOLEAN, "PlaySoundOnMessageReceive", true));
		mAllPreferences.put("SendStatusParameterOnSwitchOnly", new WiatrackPreference(Type.BOOLEAN, "SendStatusParameterOnSwitchOnly", false));
		mAllPreferences.put("ShowSOSButton", new WiatrackPreference(Type.BOOLEAN, "ShowSOSButton", true));
		mAllPreferences.put("UseBatteryLevelParameter", new WiatrackPreference(Type.BOOLEAN, "UseBatteryLevelParameter", false));
		mAllPreferences.put("UseMessageNumberParameter", new WiatrackPreference(Type.BOOLEAN, "UseMessageNumberParameter", false));
		mAllPreferences.put("UseMovementStatusParameter", new WiatrackPreference(Type.BOOLEAN, "UseMovementStatusParameter", false));
		mAllPreferences.put("UseReasonParameter", new WiatrackPreference(Type.BOOLEAN, "UseReasonParameter", false));
		mAllPreferences.put("UseSavedLastKnownPositon", new WiatrackPreference(Type.BOOLEAN, "UseSavedLastKnownPositon", false));
		mAllPreferences.put("UseStatusParameter", new WiatrackPreference(Type.BOOLEAN, "UseStatusParameter", true));
		mAllPreferences.put("HideNotificationOnMessagesTab", new WiatrackPreference(Type.BOOLEAN, "HideNotificationOnMessagesTab", true));
		mAllPreferences.put("UseGPSOnParameter", new WiatrackPreference(Type.BOOLEAN, "UseGPSOnParameter", false));
		mAllPreferences.put("UseOnlineParameter", new WiatrackPreference(Type.BOOLEAN, "UseOnlineParameter", false));
		mAllPreferences.put("CleanCache", new WiatrackPreference(Type.BOOLEAN, "CleanCache", false));
		mAllPreferences.put("ConfirmAlarmsAutomatically", new WiatrackPreference(Type.BOOLEAN, "ConfirmAlarmsAutomatically", false));
		mAllPreferences.put("BigButtons", new WiatrackPreference(Type.BOOLEAN, "BigButtons", false));
	}
	
	/**
	 * The result is a String or a Boolean depending on the key's Type, so callers must cast to
	 * match. An unknown key, or a null key that HashMap finds no entry for, gives null.
	 */
	public static Object getDefaultValue(String key)
	{
		WiatrackPreference pref = mAllPreferences.get(key);
		if(pref != null)
		{
			return pref.getDefaultValue();
		}
		else return null;
	}
	
	/**
	 * A null or empty key returns false before the map is touched, so that case works even before
	 * initialisation. For example, "Port" gives true and "Autostart" gives false, because
	 * Autostart is registered as BOOLEAN.
	 */
	public static boolean isPreferenceString(String key)
	{
		if (key != null && key.length() != 0)
		{
			WiatrackPreference pref = mAllPreferences.get(key);
			if(pref != null && pref.getType() == Type.STRING) return true;
		}
		return false;
	}

	/**
	 * Mirrors isPreferenceString: false for null, empty or unregistered keys, true only for keys
	 * registered with Type.BOOLEAN.
	 */
	public static boolean isPreferenceBoolean(String key)
	{
		if (key != null && key.length() != 0)
		{
			WiatrackPreference pref = mAllPreferences.get(key);
			if(pref != null && pref.getType() == Type.BOOLEAN) return true;
		}
		return false;
	}

  /**
   * Always false, since the registry only knows string and boolean preferences.
   */
  public static boolean isPreferenceInt(String key)
  {
    return false;
  }

  /**
   * Always false for the same reason: no key is registered as a float.
   */
  public static boolean isPreferenceFloat(String key)
  {
    return false;
  }

  /**
   * Always false: no key is registered as a long.
   */
  public static boolean isPreferenceLong(String key)
  {
    return false;
  }
  
	/**
	 * The array has one element per distinct key, so duplicates put twice count once, and its
	 * order follows the HashMap and is not fixed. Passing an empty array lets toArray allocate a
	 * String array of the right size.
	 */
	public static String[] getAllPreferenceKeys()
	{
		Set<String> keys = mAllPreferences.keySet(); 
		if(keys != null) return keys.toArray(new String[] {});
		else return null;
	}
	
	/**
	 * Stores the arguments as given; the default stays a String object, which getDefaultValue
	 * hands back unchanged.
	 */
	public WiatrackPreference(Type type, String key, String defaultValue)
	{
		this.mType = type;
		this.mKey = key;
		this.mDefaultValue = defaultValue;
	}

	/**
	 * Stores the boolean default boxed as a Boolean in the Object field.
	 */
	public WiatrackPreference(Type type, String key, boolean defaultValue)
	{
		this.mType = type;
		this.mKey = key;
		this.mDefaultValue = defaultValue;
	}

	public String getKey()
  {
	  return mKey;
  }

	/**
	 * Changes only this instance's key; the registry map stays under the key it was put with, so
	 * lookups by the old name still find this instance.
	 */
	public void setKey(String key)
  {
	  this.mKey = key;
  }

	public Object getDefaultValue()
  {
	  return mDefaultValue;
  }

	/**
	 * On an instance held in the registry, this changes what the static getDefaultValue returns
	 * for that key, because the map stores the instance itself.
	 */
	public void setDefaultValue(Object defaultValue)
  {
	  this.mDefaultValue = defaultValue;
  }

	public Type getType()
  {
	  return mType;
  }

	public void setType(Type type)
  {
	  // Changing the Type of a registered instance changes which of the isPreference checks
	  // answers true for its key, without converting the stored default.
	  this.mType = type;
  }
	
	
}
