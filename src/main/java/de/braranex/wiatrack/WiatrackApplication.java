/*
 * Base Application for the tracker. On creation it sets up logging, a first-run lock file, default
 * shared preferences, an optional config file read from external storage, the job manager and a
 * location listener. It also holds process-wide state: a static self reference, the current
 * protocol, the service connection, and the service and connection-status listener lists.
 * Starting, pausing and stopping the background service all go through it, and each change
 * notifies the service listeners. It builds the ongoing service notifications and the broadcast
 * PendingIntents, whose action strings come from getAction with an overridable prefix. Subclasses
 * supply the service name and activity classes through the abstract methods and may override any
 * default getter.
 */
package de.braranex.wiatrack;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.core.R;
import de.braranex.wiatrack.preferences.WiatrackPreference;
import de.braranex.wiatrack.receiver.WiatrackBroadcastReceiver;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ServiceListener;
import de.braranex.wiatrack.service.WiatrackJobCreator;
import de.braranex.wiatrack.service.WiatrackLocationListener;
import de.braranex.wiatrack.util.SerialUtil;
import de.braranex.wiatrack.util.WiatrackLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * init registers the class as its own preference change listener, but the callback at the end does
 * nothing here, so a subclass that must react to changes has to override it.
 */
public abstract class WiatrackApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Codes held in connectionStatus and passed to each ConnectionStatusListener; STATUS_UNKNOWN
	 * is the value before setConnectionStatus is first called.
	 */
	public static int STATUS_UNKNOWN = 0;
	public static int STATUS_CONNECTED = 1;
	public static int STATUS_UNKNOWNHOST = 2;
	public static int STATUS_ERROR = 3;
	
	public static final String TAG = "Wiatrack";
	/**
	 * Action suffixes that getAction prefixes with getActionPrefix, so with the default prefix
	 * ACTION_START becomes "wiatrack.intent.action.START_SERVICE".
	 */
	public static final String ACTION_START = "intent.action.START_SERVICE";
	public static final String ACTION_STOP = "intent.action.STOP_SERVICE";
	public static final String ACTION_PAUSE = "intent.action.PAUSE_SERVICE";
	public static final String ACTION_SAVE_LOCATION = "intent.action.SAVE_LOCATION";
	public static final String ACTION_SAVE_LOCATION_IMMEDIATELY = "intent.action.SAVE_LOCATION_IMMEDIATELY";
	/**
	 * Names that getAction accepts to pick one of the suffixes above; any other name makes
	 * getAction return null.
	 */
	public static final String ACTION_NAME_START = "START_SERVICE";
	public static final String ACTION_NAME_STOP = "STOP_SERVICE";
	public static final String ACTION_NAME_PAUSE = "PAUSE_SERVICE";
	public static final String ACTION_NAME_SAVE_LOCATION = "SAVE_LOCATION";
	public static final String ACTION_NAME_SAVE_LOCATION_IMMEDIATELY = "SAVE_LOCATION_IMMEDIATELY";
	/**
	 * Directory names relative to the external files dir; initPreferences writes them into the
	 * "ServiceFilesDir" and "TrackFilesDir" preferences on every start.
	 */
	public static final String DEFAULT_SERVICEFILESDIR = ".wiatrack";
	public static final String DEFAULT_TRACKFILESDIR = "wiatrack";
	
	private static final String DEFAULT_EMAILADDRESS = "info@tracker.example";

	/**
	 * The log file, config file and images dir all sit in the service files dir, and the
	 * thumbnails dir sits inside the images dir.
	 */
	public static final String LOG_FILE_NAME = "log.txt";
	public static final String IMAGES_DIR = "images";
	public static final String THUMBNAILS_DIR = "thumbnails";
	public static final String CONFIG_FILE_NAME = "wiatrack.cfg";
	/**
	 * Key looked up in the parsed config; parseConfigLine lowercases keys and values, so a line
	 * "UseMockLocations = TRUE" also matches.
	 */
	public static final String CONFIG_USEMOCKLOCATIONS = "usemocklocations";
	
	/**
	 * Returned by getMillisToSleep, which subclasses may override.
	 */
	public static final long SLEEPFORMILLIS = 3000;
	protected WiatrackLocationListener locationListener;
	/**
	 * Only stored and logged here; other code sets and reads it through the accessors.
	 */
	private long positionSentAt;
	/**
	 * Gates only writeToLog_old and openLogFile. initPreferences overwrites it from "WriteLog"
	 * (default false), so the initial true holds only until init runs.
	 */
	protected boolean writeLog = true;
	/**
	 * Changed only through setConnectionStatus, which also notifies the listeners.
	 */
	private int connectionStatus = WiatrackApplication.STATUS_UNKNOWN;
	private boolean useMockLocations = false;
	protected SharedPreferences preferences = null;
	
	/**
	 * Iterated with an enhanced for loop in notifyConnectionStatusListeners, so a listener must
	 * not add or remove listeners inside onStatusChanged, or the loop throws
	 * ConcurrentModificationException.
	 */
	private ArrayList<ConnectionStatusListener> mListeners = new ArrayList<WiatrackApplication.ConnectionStatusListener>();
	/**
	 * Set in the constructor, so getContext and getWiatrack return this object as soon as Android
	 * constructs the Application, even before onCreate; before that they return null.
	 */
	private static WiatrackApplication instance;

	/**
	 * Default constructor, used by subclasses
	 */
	public WiatrackApplication() {
		instance = this;
	}
	
	/**
	 * Gives code with no Context of its own access to the application object.
	 */
	public static Context getContext() {
		return instance;
	}
	
	public static WiatrackApplication getWiatrack() {
		return instance;
	}

	/**
	 * Static, so every caller shares it. setBackgroundService registers a newly bound service with
	 * it as a protocol event listener, and stopService_internal unregisters the service again.
	 */
	private static Protocol protocol;

	/**
	 * Copy-on-write, so notifyServiceListeners keeps iterating its snapshot even if a listener
	 * adds or removes listeners in its callback; addServiceListener skips duplicates.
	 */
	private static CopyOnWriteArrayList<ServiceListener> serviceListeners = new CopyOnWriteArrayList<ServiceListener>();

	/**
	 * Decides between the action-bearing notifications and the plain old-style one.
	 */
	public static boolean isSDK16() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static boolean isSDK19() {
		return Build.VERSION.SDK_INT >= 19;
	}

	/**
	 * Order matters. The logger is set up first, since initPreferences may log. Preferences must
	 * be loaded before the change listener is registered and before config uses them. The lock
	 * file is written first so isFirstStart is true only on the very first run. The location
	 * listener is created last, after logging and jobs are set up.
	 */
	protected void init() {
		Log.d(TAG, "WiatrackApplication.init() 0");
		WiatrackLog.init(this);
		if (isFirstStart(getApplicationContext())) {
			SerialUtil.writeLockFile(getApplicationContext()); // Empty file
																// that will be
																// read after
																// next
																// start
		}
		
		initPreferences();
		preferences.registerOnSharedPreferenceChangeListener(this);
		
		// readConfigFromFile returns null when the external dir or the config file is missing, or
		// when no line parses, so one null check covers all three cases.
		Hashtable<String, String> configData = readConfigFromFile();
		if(configData != null){
			String useMockValue = configData.get(CONFIG_USEMOCKLOCATIONS);
			// Only the value "true" (any case, after trimming) enables mock mode. Any other value,
			// or a missing key, leaves it at its current value, which is false unless set earlier.
			if(useMockValue != null && "true".equals(useMockValue.toLowerCase(Locale.US))){
				setUseMockLocations(true);
			}
		}

		
		// Service job creator
        JobManager.create(this).addJobCreator(new WiatrackJobCreator());
        
        // Applied only up to API 23. The library call can throw IllegalStateException, which is
        // logged so that init still goes on to create the location listener.
        if(Build.VERSION.SDK_INT <= 23){
        	try{
        		JobConfig.setAllowSmallerIntervalsForMarshmallow(true);
        	}catch(IllegalStateException e){
        		writeToLog("Setting smaller job interval was not possible. " + e.getMessage());
        	}
        }
        
        // Location listener
        locationListener = createLocationListener();
	}

	/**
	 * Each start forces UseDBForLocations to true and resets both directory preferences to the
	 * defaults, overwriting imported or user values. commit() writes synchronously, so the reads
	 * below and the rest of init see the new values.
	 */
	protected void initPreferences(){
		WiatrackPreference.initPreferenceList(this); // Init preferences for
														// later import
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		preferences.edit()
		.putBoolean("UseDBForLocations", true)
		.commit();
		
		preferences.edit()
		.putString("ServiceFilesDir", getDefaultServiceFilesDir())
		.commit();
		
		preferences.edit().putString("TrackFilesDir", getDefaultTrackFilesDir())
		.commit();
		
		// Make sure an ID is set
		if("".equals(preferences.getString("Id", ""))){
			// Runs only when the Id preference is missing or empty, so an existing Id is kept
			// across starts.
			WiatrackLog.logI("Id not set, generating default...");
			SettingsActivity.saveStringSetting(preferences, "Id", SettingsActivity.getDefaultID(this));
		}
		
		// Read after the defaults are written; openLogFile and writeToLog_old depend on it.
		writeLog = preferences.getBoolean("WriteLog", false);
	} 
	
	/**
	 * Calls WiatrackLog.init before every write, so it also works before init has run, for example
	 * from init's own error path.
	 */
	public void writeToLog(String text) {
		WiatrackLog.init(this);
		WiatrackLog.writeToLog(text);
	}

	/**
	 * Appends a line of the form "yyyyMMdd HH:mm:ss> text" and a newline to fos_log, opening the
	 * file on first use. It does nothing when writeLog is false.
	 */
	public void writeToLog_old(String text) {
		if (!writeLog) {
			return;
		}
		try {
			if (fos_log == null) {
				openLogFile();
			}
			String txt = new SimpleDateFormat("yyyyMMdd HH:mm:ss")
					.format(new Date(System.currentTimeMillis()))
					+ "> "
					+ text + "\n";
			Log.d(WiatrackApplication.TAG, "Writing to log file:" + txt);
			// fos_log stays null when openLogFile returned early because external storage was
			// missing, or when it threw; then the line appears only in logcat.
			if (fos_log != null) {
				fos_log.write(txt.getBytes());
				fos_log.flush();
			} else {
				Log.e(WiatrackApplication.TAG,
						"fos_log not initialized. SD card not ready?");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			writeToLog("FileNotFoundException: " + e);
		} catch (IOException e) {
			e.printStackTrace();
			writeToLog("IOException:" + e);
		}
	}

	/**
	 * Every external-dir lookup in this class goes through this override, which logs when storage
	 * is unavailable; callers must handle the null it then returns.
	 */
	@Override
	public File getExternalFilesDir(String type) {
		File extStorageDir = super.getExternalFilesDir(type);
		if (extStorageDir == null) {
			WiatrackLog.writeToLog("externalFilesDir not available.");
		}
		return extStorageDir;
	}

	FileOutputStream fos_log;

	/**
	 * Builds <externalFilesDir>/<serviceFilesDir>/log.txt, creating the directories when needed.
	 * Any exception is only printed and leaves fos_log null.
	 */
	protected void openLogFile() {
		if (!writeLog) {
			return;
		}
		try {
			String dirName = null;
			File extStorageDir = getExternalFilesDir(null);
			if (extStorageDir != null) {
				 dirName = extStorageDir.getAbsolutePath();
			} else {
				Log.d(WiatrackApplication.TAG,
						"extStorageDir == null");
				return;
			}
			dirName += "/" + getServiceFilesDirectory();
			File sdcard = new File(dirName);
			if (!sdcard.exists() || !sdcard.isDirectory()) {
				sdcard.mkdirs();
			}
			// Needs preferences, so it must run after initPreferences. Because
			// "DeleteLogOnAppStart" defaults to true, the log is truncated on open unless that
			// preference is set to false.
			boolean appendLog = !preferences.getBoolean("DeleteLogOnAppStart",
					true);

			fos_log = new FileOutputStream(new File(dirName + "/" + LOG_FILE_NAME), appendLog);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads <externalFilesDir>/<serviceFilesDir>/wiatrack.cfg line by line through
	 * parseConfigLine. The table is created only on the first valid line, so a file of comments
	 * and blanks yields null rather than an empty table, and a later duplicate key overwrites an
	 * earlier one.
	 */
	private Hashtable<String, String> readConfigFromFile(){
		File extStorageDir = getExternalFilesDir(null);
		if (extStorageDir == null) {
			return null;
		}
		String dirName = extStorageDir.getAbsolutePath();
		
		dirName += "/" + getServiceFilesDirectory();

		File jobFile = new File(dirName + "/" + CONFIG_FILE_NAME);
		if (!jobFile.exists()) {
			return null;
		}
				
		FileInputStream fis = null;
		BufferedReader reader;
		Hashtable<String,String> retVal = null;
		try {
			fis = new FileInputStream(jobFile);
			reader = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = reader.readLine()) != null) { // Read config line by
															// line
				String[] kv = WiatrackApplication.parseConfigLine(line);
				if (kv != null) {
					if(retVal == null){
						retVal = new Hashtable<String, String>();
					}
					retVal.put(kv[0], kv[1]); // Add to config data storage
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException discards every line parsed so far, while a FileNotFoundException
			// falls through and returns what was collected, which is still null at that point.
			return null;
		} finally {
			// Closing fis is enough because the reader only wraps it and holds no other resource.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Cuts the line at the first '#', splits it on '=', then trims and lowercases both parts.
	 * Examples: "UseMockLocations = True # x" gives ["usemocklocations","true"]; "flag" or "flag="
	 * gives ["flag",""]; "a=b=c", an empty line or a line starting with '#' gives null; a blank
	 * line "  " gives ["",""].
	 */
	public static String[] parseConfigLine(String line) {
		int idx = line.indexOf('#');

		if (idx != -1) {
			line = line.substring(0, idx);
		}

		String retVal[] = null;

		if ((line != null) && (line.length() > 0)) {
			String[] splitted = line.split("=");

			if (splitted.length == 2) {
				splitted[0] = splitted[0].trim().toLowerCase(Locale.US);
				splitted[1] = splitted[1].trim().toLowerCase(Locale.US);
				retVal = splitted;
			} else if (splitted.length == 1) {
				String splitted2[] = { "", "" };

				splitted2[0] = splitted[0].trim().toLowerCase(Locale.US);
				splitted2[1] = "";
				retVal = splitted2;
			}
		}
		return retVal;
	}

	/**
	 * Set from the config file during init; nothing in this class resets it.
	 */
	public void setUseMockLocations(boolean mockmode) {
		useMockLocations = mockmode;
	}

	public boolean isUseMockLocations() {
		return useMockLocations;
	}

	public int getConnectionStatus() {
		return connectionStatus;
	}

	/**
	 * Listeners run synchronously on the caller's thread, even when the status has not changed.
	 */
	public void setConnectionStatus(int connectionStatus) {
		this.connectionStatus = connectionStatus;
		notifyConnectionStatusListeners(connectionStatus);
	}

	public long getPositionSentAt() {
		return positionSentAt;
	}

	public void setPositionSentAt(long positionSentAt) {
		this.positionSentAt = positionSentAt;
		Log.d(TAG, "Setting positionSentAt=" + positionSentAt);
	}

	/**
	 * Writes the static field shared by all callers. A protocol set after the service has bound is
	 * not registered with that service by setBackgroundService.
	 */
	public void setProtocol(Protocol protocol) {
		WiatrackApplication.protocol = protocol;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	/**
	 * Default static connection. The binder must be a BackgroundService.LocalBinder, or the cast
	 * throws ClassCastException.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onServiceConnected()");
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service. Because we have bound to the service
			// we know that the connection is established,
			// we can cast its IBinder to a concrete class and directly access
			// it.
			setBackgroundService(((BackgroundService.LocalBinder) service)
					.getService());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "onServiceDisconnected()");

			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			setBackgroundService(null);
		}
	};

	/**
	 * Replaces the static connection for every caller of getServiceConnection.
	 */
	public void setServiceConnection(ServiceConnection serviceConnection) {
		mConnection = serviceConnection;
	}

	public ServiceConnection getServiceConnection() {
		return mConnection;
	}

	/**
	 * Does not store the service; getBackgroundService reads BackgroundService.getServiceObject
	 * instead. It registers the service with the protocol only when both are non-null, then
	 * reports serviceStarted for a service and serviceStopped for null.
	 */
	public static void setBackgroundService(
			BackgroundService backgroundServiceObject) {
		Log.d(TAG, "Background service has been set: "
				+ backgroundServiceObject);
		// A local copy keeps the null check and the call on the same object even if setProtocol
		// runs on another thread in between.
		Protocol p = protocol;
		if (p != null && backgroundServiceObject != null) {
			p.addProtocolEventListener(backgroundServiceObject);
		}
		notifyServiceListeners(backgroundServiceObject != null);
	}

	/**
	 * The running state comes from BackgroundService's own static object, not from mConnection, so
	 * isServiceRunning and startOrStopService follow that object.
	 */
	public BackgroundService getBackgroundService() {
		return BackgroundService.getServiceObject();
	}

	public void requestStartOrStopService() {
		writeToLog("startStopServiceButton.onClick() 0");
		startOrStopService();
		writeToLog("startStopServiceButton.onClick() 100");
	}

	/**
	 * Toggles: starts when no service object exists and stops otherwise.
	 */
	public void startOrStopService() {
		if (getBackgroundService() == null) { // if not started, start service on
											// button click
			startService();
		} else { // else stop it
			stopService();
		}
	}

	public void startService() {
		startService_internal();
	}

	/**
	 * Starts the service from a new thread and returns at once, so isServiceRunning may still be
	 * false right after this call. The action from getServiceFullName is resolved to an explicit
	 * intent, and startForegroundService on Android 8.0 and later requires the service to call
	 * startForeground soon after it starts.
	 */
	public void startService_internal() {
		Thread t = new Thread() {
			@Override
			public void run() {
				writeToLog("WiatrackApplication.startService_internal().run() 0");
				Intent serviceIntent = new Intent();
				serviceIntent.setAction(getServiceFullName());
				ContextCompat.startForegroundService(getContext(), createExplicitFromImplicitIntent(getContext(), serviceIntent));
				writeToLog("WiatrackApplication.startService_internal().run() 100");
			}
		};
		t.start();
		Log.d(this.getClass().getSimpleName(), "startService_internal()");
	}

	/**
	 * From API 21 services cannot be started with implicit intents, so on those versions the
	 * intent is first made explicit.
	 */
	private void startServiceWorkaround(Intent serviceIntent){
		if (Build.VERSION.SDK_INT >= 21) {
        	startService(createExplicitFromImplicitIntent(getContext(), serviceIntent));
        }else{
        	startService(serviceIntent);
        }	
	}
	
	/**
	 * Asks the PackageManager which services match the intent and returns null unless exactly one
	 * does. The copy keeps the action and extras and adds the resolved component.
	 */
	public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        if (resInfo == null || resInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }
	
	public void pauseService_internal() {
		Log.d(this.getClass().getSimpleName(), "pauseService_internal() 0");
		// Stops without cancelling notifications, then posts the paused notification under the
		// service's notification ID, replacing any notification the service left there.
		stopService_internal(false);

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
				BackgroundService.NOTIFICATION_ID, getPauseNotification(R.string.wiatrack_service_paused));
		Log.d(this.getClass().getSimpleName(), "pauseService_internal() 100");
	}

	public void pauseService() {
		pauseService_internal();
	}

	public void stopService() {
		stopService_internal();
	}

	public void stopService_internal() {
		stopService_internal(true);
	}

	/**
	 * Unregisters the service from the protocol before stopping it, so no protocol events reach a
	 * service that is shutting down. setBackgroundService(null) then notifies serviceStopped even
	 * when nothing was running.
	 */
	public void stopService_internal(boolean cancelNotification_) {
		if (protocol != null) {
			if (getBackgroundService() != null) {
				protocol.removeProtocolEventListener(getBackgroundService());
			}
		}

		Log.d(TAG, "mConnection=" + mConnection);

		if (getBackgroundService() != null) {
			getBackgroundService().stop();
		}
		setBackgroundService(null);
		
		if (cancelNotification_) {
			// cancelAll removes every notification of the app, including config notifications, and
			// clears the shared builder.
			cancelNotification();
		}
		Log.d(this.getClass().getSimpleName(), "stopService()");
	}

	/**
	 * Defaults that subclasses override: ads shown, and the trial never expires.
	 */
	public boolean isShowAds(){
		return true;
	}
	
	public boolean isTrialPeriodExpired(long installationTime){
		return false;
	}
	
	/**
	 * Returns null only before initPreferences has run, and "" when no password is stored.
	 */
	public String getPassword() {
		if (preferences != null) {
			return preferences.getString("Password", "");
		} else {
			return null;
		}
	}

	/**
	 * Hooks each subclass must supply; startService_internal uses getServiceFullName as the
	 * service action, and the notifications use makeTrackingActivityPendingIntent.
	 */
	public abstract String getServiceFullName();
	public abstract Class<?> getSettingsActivityClass();
	public abstract Class<?> getTrackingActivityClass();
	public abstract PendingIntent makeTrackingActivityPendingIntent();
	public abstract Class<?> getMainMenuActivityClass();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// init runs after super.onCreate, so preferences and the location listener exist only once
		// onCreate has finished.
		init();
	}

	/**
	 * Returns the default, not the "ServiceFilesDir" preference; the two agree because
	 * initPreferences writes that same default on each start, unless a subclass overrides one of
	 * them.
	 */
	public String getServiceFilesDirectory(){
		return getDefaultServiceFilesDir();
	}
	
	public SharedPreferences getPreferences() {
		return preferences;
	}
	
	public boolean isServiceRunning(){
		return (getBackgroundService() != null);
	}

	/**
	 * True while the lock file is absent.
	 */
	protected boolean isFirstStart(Context context) {
		File lockFile = SerialUtil.getLockFile(context);
		boolean exists = lockFile.exists();
		return !exists;
	}
	
	/**
	 * The result is that of the last key in enumeration order only, and an empty Properties gives
	 * false.
	 */
	public boolean importPropertiesToPreferences(Properties properties){
		boolean success = false;
		
		for(Enumeration<Object> keys = properties.keys(); keys.hasMoreElements();){
			String key = (String)keys.nextElement();
			String value = (String)properties.get(key);
			
			success = importPreference(key, value);
		}
		return success;
	}
	
	/**
	 * Both getters require preferences, so they must not be called before init.
	 */
	public boolean getBooleanPreference(String key, boolean defaultValue_){
		return preferences.getBoolean(key, defaultValue_);
	}
	
	public String getStringPreference(String key, String defaultValue_){
		return preferences.getString(key, defaultValue_);
	}
	
	/**
	 * Picks the stored type through WiatrackPreference and commits each key separately. Float, int
	 * and long values that do not parse throw NumberFormatException to the caller, while
	 * Boolean.parseBoolean turns anything but "true" (any case) into false.
	 */
	public boolean importPreference(String key, String value){
		boolean success = true;
		if(WiatrackPreference.isPreferenceBoolean(key)){
			preferences.edit().putBoolean(key, Boolean.parseBoolean(value)).commit();
			writeToLog("Imported " + key + "=" + value);
		}else if(WiatrackPreference.isPreferenceFloat(key)){
			preferences.edit().putFloat(key, Float.parseFloat(value)).commit();
			writeToLog("Imported " + key + "=" + value);
		}else if(WiatrackPreference.isPreferenceInt(key)){
			preferences.edit().putInt(key, Integer.parseInt(value)).commit();
			writeToLog("Imported " + key + "=" + value);
		}else if(WiatrackPreference.isPreferenceLong(key)){
			preferences.edit().putLong(key, Long.parseLong(value)).commit();
			writeToLog("Imported " + key + "=" + value);
		}else if(WiatrackPreference.isPreferenceString(key)){
			preferences.edit().putString(key, value).commit();
			writeToLog("Imported " + key + "=" + value);
		}else{
			writeToLog("Invalid key " + key + "=" + value);
			success = false;
		}
		return success;
	}
	
	public void showRemoteConfigNotAllowedNotification(){
		showConfigNotification(android.R.drawable.ic_dialog_alert, R.string.remotecfgnotallowed_title, R.string.remotecfgnotallowed_text, getSettingsActivityClass());
	}
	
	public void showConfigChangedNotification(){
		showConfigNotification(R.drawable.notification_remotecfg, R.string.remotecfg_title, R.string.remotecfg_text, getSettingsActivityClass());
	}
	
	/**
	 * Always uses notification ID 1, so each config notification replaces the previous one. The
	 * Notification made with the constructor is replaced by the builder's result, so only the
	 * builder settings take effect.
	 */
	@SuppressWarnings("deprecation")
	public void showConfigNotification(int iconID_, int titleLID, int textLID, Class<?> activityClass){
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		CharSequence appName = this.getText(titleLID);
		
		// Set the icon, scrolling text and timestamp
		@SuppressWarnings("deprecation")
		Notification notification = new Notification(iconID_, appName,
				System.currentTimeMillis());
		
		// The PendingIntent to launch our activity if the user selects this notification
		Context ctx = WiatrackApplication.this.getApplicationContext();
		CharSequence contentTitle = WiatrackApplication.this.getText(titleLID);
		CharSequence contentText = WiatrackApplication.this.getText(textLID);
		Intent notificationIntent = new Intent(this, activityClass);
		// Tapping the notification opens activityClass.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx).setContentIntent(contentIntent);
		builder.setSmallIcon(iconID_);
		builder.setContentText(contentText);
		builder.setContentTitle(contentTitle);
		notification = builder.build();
		
		// Send the notification.
		int notificationID = 1;
		nm.notify(notificationID, notification);
	}
	
	/**
	 * Falls back to the fixed text "VERSION_UNKNOWN" when the package info cannot be read.
	 */
	public String getAppVersion() {
		String version = null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {

			writeToLog("Can't fetch version name.");
			version = "VERSION_UNKNOWN";
		}
		return version;
	}

	public long getMillisToSleep() {
		return SLEEPFORMILLIS;
	}
	
	/**
	 * Factory called once at the end of init; subclasses override it to supply their own listener.
	 */
	public WiatrackLocationListener createLocationListener() {
		return new WiatrackLocationListener(this);
	}
	
	public WiatrackLocationListener getLocationListener() {
		return locationListener;
	}

	/**
	 * Static list shared across the process; adding an already registered listener has no effect.
	 */
	public static void addServiceListener(ServiceListener listener) {
		if (!serviceListeners.contains(listener)) {
			serviceListeners.add(listener);
		}
	}

	public static void removeServiceListener(ServiceListener listener) {
		serviceListeners.remove(listener);
	}

	protected static void notifyServiceListeners(boolean started) {
		for (ServiceListener listener : serviceListeners) {
			if (started) {
				listener.serviceStarted();
			} else {
				listener.serviceStopped();
			}
		}
	}
	
	/**
	 * Callback used by setConnectionStatus, which passes it the new status code.
	 */
	public static interface ConnectionStatusListener  {
		void onStatusChanged(int newStatus_);
	};
	
	private void cancelNotification() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancelAll();

		sNotificationBuilder = null;
	}

	/**
	 * Static builder, replaced by each new-style notification call and cleared by
	 * cancelNotification.
	 */
	private static NotificationCompat.Builder sNotificationBuilder = null;

	/**
	 * Below API 16 builds the plain notification without actions; otherwise the one with a Stop
	 * action.
	 */
	public Notification getStartNotification(int resID) {
		Notification retVal;

		if (!WiatrackApplication.isSDK16()) {
			retVal = getNotification_old(resID);
		} else {
			retVal = getNotification_new(resID);
		}
		return retVal;
	}
	
	/**
	 * Takes a channel ID, which Android 8.0 and later need before a notification can be shown.
	 */
	public Notification getStartNotification(int resID, String channelID) {
		return getNotification_new(resID, channelID);
	}

	/**
	 * Returns null below API 16, where no pause notification is built.
	 */
	public Notification getPauseNotification(int resID) {
		Notification retVal = null;

		if (WiatrackApplication.isSDK16()) {
			retVal = getPauseNotification_new(resID);
		}

		return retVal;
	}

	/**
	 * The paused state offers Start and Stop actions and is ongoing with FLAG_NO_CLEAR, so the
	 * user cannot swipe it away.
	 */
	protected Notification getPauseNotification_new(int resID) {
		Notification retVal;
		CharSequence contentTitle = getText(resID);

		sNotificationBuilder = new NotificationCompat.Builder(this);

		PendingIntent contentIntent = makeTrackingActivityPendingIntent();
		retVal = sNotificationBuilder
				.setContentTitle(contentTitle)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_stat_service)
				.addAction(R.drawable.ic_notification_large_play,getResources().getString(R.string.start), makeStartPendingIntent())
				.addAction(R.drawable.ic_notification_large_stop,getResources().getString(R.string.stop),	makeStopPendingIntent()).setOngoing(true)
				.build();
		retVal.flags |= Notification.FLAG_NO_CLEAR;
		return retVal;
	}
	
	protected Notification getNotification_new(int resID) {
		return getNotification_new(resID, null);
	}

	/**
	 * With a null channel it uses the builder without a channel; in both cases only a Stop action
	 * is added.
	 */
	protected Notification getNotification_new(int resID, String channelID) {
		Notification retVal;
		CharSequence contentTitle = getText(resID);

		if(channelID != null){
			sNotificationBuilder = new NotificationCompat.Builder(this, channelID);
		}else{
			sNotificationBuilder = new NotificationCompat.Builder(this);
		}
		writeToLog("Created sNotificationBuilder");

		PendingIntent contentIntent = makeTrackingActivityPendingIntent();

		
		retVal = sNotificationBuilder
				.setContentTitle(contentTitle)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.setSmallIcon(R.drawable.ic_stat_service)
				.addAction(R.drawable.ic_notification_large_stop,getResources().getString(R.string.stop),	makeStopPendingIntent()).build();
		retVal.flags |= Notification.FLAG_NO_CLEAR;
		return retVal;
	}

	/**
	 * Old style: adds content text and a timestamp and has no actions.
	 */
	protected Notification getNotification_old(int resID) {
		Notification retVal;
		CharSequence contentTitle = getText(resID);

		PendingIntent contentIntent = makeTrackingActivityPendingIntent();
		
		retVal = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_service)
				.setContentTitle(contentTitle)
				.setContentText(getText(R.string.wiatrack_service))
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis()).build();
		retVal.flags |= Notification.FLAG_NO_CLEAR;

		return retVal;
	}
	
	/**
	 * Start and pause send implicit broadcasts, while stop targets WiatrackBroadcastReceiver
	 * directly. All three use request code 0 but stay distinct PendingIntents because their
	 * actions differ, and the action is part of Intent equality.
	 */
	protected PendingIntent makeStartPendingIntent() {
		Intent i = new Intent();
		i.setAction(getAction(ACTION_NAME_START));
		return PendingIntent.getBroadcast(this, 0, i, 0);
	}

	public PendingIntent makeStopPendingIntent() {
		Intent i = new Intent(getApplicationContext(), WiatrackBroadcastReceiver.class);
		i.setAction(getAction(ACTION_NAME_STOP));
		return PendingIntent.getBroadcast(this, 0, i, 0);
	}

	protected PendingIntent makePausePendingIntent() {
		Intent i = new Intent();
		i.setAction(getAction(ACTION_NAME_PAUSE));
		return PendingIntent.getBroadcast(this, 0, i, 0);
	}

	/**
	 * Maps an action name to prefix plus suffix, for example ACTION_NAME_STOP to
	 * "wiatrack.intent.action.STOP_SERVICE" with the default prefix; unknown names return null.
	 */
	public String getAction(String name){
		String action = null;
		
		if(name.equals(ACTION_NAME_START)){
			action = getActionPrefix() + ACTION_START;
		}else if(name.equals(ACTION_NAME_STOP)){
			action = getActionPrefix() + ACTION_STOP;
		}else if(name.equals(ACTION_NAME_PAUSE)){
			action = getActionPrefix() + ACTION_PAUSE;
		}else if(name.equals(ACTION_NAME_SAVE_LOCATION)){
			action = getActionPrefix() + ACTION_SAVE_LOCATION;
		}else if(name.equals(ACTION_NAME_SAVE_LOCATION_IMMEDIATELY)){
			action = getActionPrefix() + ACTION_SAVE_LOCATION_IMMEDIATELY;
		}
		
		return action;
	}
	
	/**
	 * Uses the app's external files dir and falls back to the shared external storage root when
	 * that is unavailable, giving for example <dir>/.wiatrack/images.
	 */
	public String getImagesDirName() {
		String dirName = null;
		File dir = getExternalFilesDir(null);
		if (dir != null) {
			dirName = dir.getAbsolutePath();
		} else {
			dirName = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		dirName += "/" + getServiceFilesDirectory() + "/" + IMAGES_DIR;
		return dirName;
	}
	
	public String getThumbnailsDirName() {
		return getImagesDirName() + "/" + THUMBNAILS_DIR;
	}

	/**
	 * No duplicate check, so a listener added twice is called twice per change.
	 */
	public void addConnectionStatusListener(ConnectionStatusListener listener_) {
		mListeners.add(listener_);
	}

	public void removeConnectionStatusListener(ConnectionStatusListener listener_) {
		mListeners.remove(listener_);
	}
	
	private void notifyConnectionStatusListeners(int newStatus_){
		for(ConnectionStatusListener l : mListeners){
			l.onStatusChanged(newStatus_);
		}
	}

	/**
	 * Prepended to every action from getAction; subclasses override it to give their broadcasts
	 * distinct actions.
	 */
	public String getActionPrefix() {
		return "wiatrack.";
	}

	public String getDefaultEmailAddress(){
		return DEFAULT_EMAILADDRESS;
	}
	
	/**
	 * Defaults that subclasses can override; the measurement and sending defaults come from
	 * SettingsActivity constants.
	 */
	public int getDefaultMeasureEveryMeters(){
		return SettingsActivity.DEFAULT_MEASURE_EVERY_METERS;
	}
	
	public int getDefaultMeasureEverySeconds(){
		return SettingsActivity.DEFAULT_MEASURE_EVERY_SECONDS;
	}
	
	public int getDefaultPort(){
		return 20385;
	}
	
	public int getDefaultSendEvery(){
		return SettingsActivity.DEFAULT_SEND_EVERY;
	}
	
	public String getDefaultServer(){
		return "193.193.165.165";
	}
	
	public String getDefaultServiceFilesDir(){
		return DEFAULT_SERVICEFILESDIR;
	}
	
	public String getDefaultTrackFilesDir(){
		return DEFAULT_TRACKFILESDIR;
	}
	
	public boolean getDefaultUseSavedLastKnownPosition(){
		return false;
	}
	
	/**
	 * Overridable prefix returned for remote commands.
	 */
	public String getRemoteCommandPrefix(){
		return "WIATRACK";
	}
	
	/**
	 * Intentionally empty here; it is called for every preference change after init registers the
	 * listener.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
}
