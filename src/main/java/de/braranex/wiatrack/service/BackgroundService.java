/*
 * Runs the location tracking service. On creation it reads preferences, attaches a location
 * listener, installs the subclass's default protocol, holds a partial wake lock and goes to the
 * foreground, creating a notification channel on Android O and later. Unless the configured
 * interval is zero or less, it also schedules a periodic keep-alive job. Each filtered location
 * flows from the listener into onLocationFiltered, which keeps the last non-default fix and hands
 * every fix to the protocol. A static self reference and a static list of ServiceListeners let
 * other code reach the live instance and learn of starts and stops. onDestroy undoes this setup
 * and clears self.
 */
package de.braranex.wiatrack.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evernote.android.job.JobManager;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.core.R;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.receiver.KeepAliveServiceReceiver;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Base Android service which tracks location using given Protocol.
 *
 */
public abstract class BackgroundService extends Service implements
		ProtocolEventListener, OnLocationFilteredListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/** Default tracking precision. 20.0meters. */
	public static final float DEFAULT_MEASURE_EVERY_METERS = 20.0f;

	/** Defines how often UI activity is refreshed. */
	public static final long UI_REFRESH_PERIOD = 3000;
	/** Wiatrack notification id */
	public static final int NOTIFICATION_ID = 4047;

	public static final String CHANNEL_ID = "BackgroundService_Channel";

	public static String TAG = "Wiatrack";

	public static final String HELPER_FILE_NAME = "trace.txt";

	/**
	 * Static and shared by every instance; it is reassigned on each onCreate.
	 */
	protected static LocationManager mgr;

	static long previousRefresh = Long.MIN_VALUE;

	public long positionSentAt = Long.MIN_VALUE;

	public boolean stopTimer = false;

	public List<WiaTrackerLocation> notSentLocations = null;

	/**
	 * Last non-default location seen by onLocationFiltered; onDestroy resets it to null.
	 */
	public WiaTrackerLocation recentLocation = null;

	/**
	 * Set together with recentLocation, but onDestroy does not reset it, so
	 * getRecentLocationParameters still returns the last values after a stop.
	 */
	protected Hashtable<String, LocationParameter> mRecentLocationParameters = null;

	/**
	 * Read from the SaveTracksToFiles preference in initConfigValues, default false.
	 */
	protected boolean saveTrackToFile = false;

	/**
	 * Raw Protocol preference, default "1"; the protocol installed in onCreate comes from
	 * getDefaultProtocol, not from this value.
	 */
	protected String protocolSetting = "1";

	/**
	 * Returned from every onBind, so bound clients reach this instance through LocalBinder.
	 */
	private final IBinder mBinder = new LocalBinder();

	protected NotificationManager notificationMgr;

	protected WiatrackApplication app = null;

	/**
	 * Receives every filtered location; setProtocol shuts down the previous one before replacing
	 * it.
	 */
	protected Protocol protocol = null;
	
	/**
	 * Static handle to the live instance, set in setProtocol, onStart and onStartCommand and reset
	 * to null in onDestroy; getServiceObject returns null before setup and after destruction.
	 */
	private static BackgroundService self = null;
	
	/**
	 * Acquired in onCreate and released in onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	
	/**
	 * A fixed request code makes every call to createKeepAliveServiceReceiverAlarm resolve to the
	 * same broadcast PendingIntent, which FLAG_UPDATE_CURRENT updates instead of adding a second
	 * one.
	 */
	private static final int REQUEST_CODE = 123;
	
	/**
	 * Kept so the next alarm setup or onDestroy can cancel the previous alarm.
	 */
	private PendingIntent lastPendingIntent_RestartService;

	protected WiatrackLocationListener locationListener = null;

	/**
	 * Id returned by the job scheduler; stop only logs it, because it cancels all jobs rather than
	 * this one.
	 */
	private int mKeepAliveServiceJobId = 0;
	/**
	 * Keep-alive interval in seconds, overwritten from the CheckServiceRunningInterval preference;
	 * a value of zero or less disables the keep-alive job in onCreate.
	 */
	private int mCheckServiceRunningInterval = 300;

	/**
	 * Copy-on-write, so listeners can be added or removed while notifyServiceListeners is
	 * iterating; being static, it survives service restarts.
	 */
	private static CopyOnWriteArrayList<ServiceListener> serviceListeners = new CopyOnWriteArrayList<ServiceListener>();

	/** Shared preferences. */
	public SharedPreferences settings = null;


	/**
	 * getService returns the enclosing instance directly, which only works for clients running in
	 * the same process.
	 */
	public class LocalBinder extends Binder {
		public BackgroundService getService() {
			// Return this service instance so clients can call public
			// methods
			return BackgroundService.this;
		}
	}
	
	public static BackgroundService getServiceObject()
	{
		return self;
	}

	/** Default constructor. */
	public BackgroundService() {
		
	}

	/**
	 * Called from onCreate after the config values are read and the location listener is attached,
	 * so implementations can use app and settings.
	 */
	public abstract Protocol getDefaultProtocol();
	
	/**
	 * Optional log stream; onDestroy flushes and closes it when it is non-null.
	 */
	FileOutputStream fos_log;

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Getting App");

		// Must be assigned first, because initConfigValues, setProtocol and the logging below all
		// dereference app.
		app = (WiatrackApplication) getApplication();
		app.writeToLog("Starting Service!");

		Log.d(TAG, "Init config values");
		initConfigValues();
		Log.d(TAG, "app packageName="
				+ app.getApplicationInfo().packageName);

		Log.d(TAG, "get location manager");
		mgr = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		Log.d(TAG, "is use mock locations?");
		
		// Skipped when a listener is already set; otherwise the application's listener is taken
		// rather than one from createLocationListener.
		if (locationListener == null) {
			setLocationListener(app.getLocationListener());
		}

		initializeDefaultProtocol();

		Log.d(TAG, "getSystemService");
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Define a partial wake lock to keep the CPU running while tracking.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// Acquired without a timeout, so the CPU stays awake until onDestroy releases it.
		mWakeLock.acquire();
		
		notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// On Android O and later a channel must exist before startForeground can post its
		// notification, and the service has to enter the foreground promptly after being started
		// that way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			if (notificationMgr != null) {
				notificationMgr.createNotificationChannel(mChannel);
			}
			
			// Starting itself explicitly keeps the service running after bound clients disconnect,
			// instead of depending only on bindings.
			startForegroundService(new Intent(this, getClass()));
			startForeground(NOTIFICATION_ID, app.getStartNotification(R.string.wiatrack_service_started, CHANNEL_ID));
		}
		else {
			startService(new Intent(this, getClass()));
		}

		// Listeners hear about the start only after the foreground and protocol setup are done.
		notifyServiceListeners(true);

		if (mCheckServiceRunningInterval > 0) {
			createKeepAliveServiceJob();
		}
		
		Log.d(TAG, "onCreate() done");

	}

	private void initializeDefaultProtocol() {
		Log.d(TAG, "initialize protocol");
		setProtocol(getDefaultProtocol());
	}

	/**
	 * Set communication protocol to use in this service.
	 * 
	 * @param protocol
	 *            protocol to use.
	 */
	public void setProtocol(Protocol protocol) {

		Log.d(TAG, "set protocol");

		// The old protocol is shut down first so only one is active. self is also set here and the
		// protocol is passed to the application, so other components use the same instance.
		if (this.protocol != null) {
			this.protocol.shutdown();
		}

		this.protocol = protocol;

		self = this;
		app.setProtocol(protocol);

	}

	/**
	 * Cancels every job scheduled through JobManager, not only the keep-alive job. It then leaves
	 * the foreground while keeping the notification (false) and asks the system to stop, which
	 * later leads to onDestroy.
	 */
	public void stop() {
		app.writeToLog("Cancelling all KeepAliveServiceJobs id=" + mKeepAliveServiceJobId);
		
		JobManager.instance().cancelAll();

		stopForeground(false);

		stopSelf();
	}

	public void createKeepAliveServiceJob() {
		// The setting is in seconds; the second argument is 30 seconds in milliseconds (30000).
		mKeepAliveServiceJobId = KeepAliveServiceJob.schedulePeriodicJob(TimeUnit.SECONDS.toMillis(mCheckServiceRunningInterval), TimeUnit.SECONDS.toMillis(30));
	}

	/**
	 * A second keep-alive path: a repeating alarm that broadcasts to KeepAliveServiceReceiver. Any
	 * previous alarm is cancelled first, so repeated calls leave only one alarm active.
	 */
	public void createKeepAliveServiceReceiverAlarm() {
		Intent intent = new Intent(app, KeepAliveServiceReceiver.class);
		PendingIntent pendingIntent_RestartService = PendingIntent.getBroadcast(app, REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		
		if (alarmManager == null) {
			app.writeToLog("AlarmManager not available.");
		}
		else {
			if (lastPendingIntent_RestartService != null) {
				app.writeToLog(" Cancelling restart service intent: " + lastPendingIntent_RestartService);
				lastPendingIntent_RestartService.cancel();
				alarmManager.cancel(lastPendingIntent_RestartService);
			}
	
			long currentTime = System.currentTimeMillis();
			long currentElapsedRealtime = SystemClock.elapsedRealtime();
	
			// Example: an interval of 300 seconds gives 300000 ms, so the first broadcast fires
			// 300000 ms after the current elapsed realtime and then repeats every 300000 ms.
			long intervalTime = mCheckServiceRunningInterval * 1000;
			long timeToStartNextIntent = currentElapsedRealtime + intervalTime;
	
			app.writeToLog(" Setting keep alive service alarm to: " + timeToStartNextIntent + " Interval: " + intervalTime
					+ " Elapsed real time: " + currentElapsedRealtime + " Current time: " + currentTime);
	
			// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
			// device, so changes to the wall clock do not shift the alarm.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToStartNextIntent, intervalTime,
					pendingIntent_RestartService);
	
			lastPendingIntent_RestartService = pendingIntent_RestartService;
		}
	}


	/**
	 * Create LocationListener.
	 * 
	 * @param app
	 *            reference
	 * @return LocationListener object.
	 */
	protected WiatrackLocationListener createLocationListener(WiatrackApplication app) {
		// Overridable factory; onCreate takes the listener from the application and does not call
		// this.
		return new WiatrackLocationListener(app);
	}
	
	/**
	 * Stops the old listener, then registers this service for filtered locations on the new one
	 * and starts it; locListener must not be null.
	 */
	public void setLocationListener(WiatrackLocationListener locListener) {
		
		// Get rid of old location listener

		if (locationListener != null) {
			locationListener.stop();
		}

		locationListener = locListener;
		locationListener.addOnLocationFilteredListener(this);
		
		locationListener.start();
	}
	
	public WiatrackLocationListener getLocationListener() {
		return locationListener;
	}
	
	@Override
	public void onLocationFiltered(WiaTrackerLocation location) {
		// Default locations still reach the protocol, but they do not replace recentLocation or
		// its parameters.
		if (!location.isDefaultLocation()) {
			recentLocation = location;
			mRecentLocationParameters = location.getParameters();
		}
		
		// Send position to protocol implementation
		protocol.saveLocation(location);
	}

	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// self is refreshed on every start path as well as in setProtocol.
		self = this;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		app.writeToLog("BackgroundService.onStartCommand() called");
		self = this;
		// Returns the base Service result, so restart behaviour after the process is killed is the
		// platform default.
		return super.onStartCommand(intent, flags, startId);
	};

	@Override
	public IBinder onBind(Intent intent) {
		if (app == null) {
			Log.d(TAG, "BackgroundService.onBind() 0");
		}
		else {
			app.writeToLog("BackgroundService.onBind() 0");
		}
		return mBinder;
	}

	/**
	 * Reads all configuration values.
	 */
	protected void initConfigValues() {

		Log.d(TAG, "initConfigValues() getApplicationContext()=" + getApplicationContext());
		
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// The matching unregister call is in onDestroy.
		settings.registerOnSharedPreferenceChangeListener(this);

		app.writeToLog("Application version: " + app.getAppVersion());
		app.writeToLog("Settings: " + settings.getAll());

		Log.d(TAG, "initConfigValues() before try");
			
		saveTrackToFile = settings.getBoolean(
					"SaveTracksToFiles", false);
				
		protocolSetting = settings.getString("Protocol", "1");

		// It must be read here, before onCreate checks it to decide whether to schedule the
		// keep-alive job; 300 is the fallback.
		mCheckServiceRunningInterval = SettingsActivity.fetchIntSettingsValue(settings, "CheckServiceRunningInterval", 300);

		Log.d(TAG, "initConfigValues() after try");
	}

	/**
	 * @see Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// Remove location listener and stop it

		if (locationListener != null) {
			// Detaching before stopping means no further fixes reach the protocol, which is shut
			// down next.
			locationListener.removeOnLocationFilteredListener(this);
			locationListener.stop();
			locationListener = null;
		}
		
		protocol.shutdown();
		
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		// Only the repeating alarm is cancelled here; jobs from createKeepAliveServiceJob are
		// cancelled only in stop.
		if (lastPendingIntent_RestartService != null) {
			alarmManager.cancel(lastPendingIntent_RestartService);			
		}
		lastPendingIntent_RestartService = null;		
		
		stopForeground(false);

		app.writeToLog("Local service disconnected");

		if (fos_log != null) {
			try {
				fos_log.flush();
				fos_log.close();
				fos_log = null;
			} catch (IOException e) {
				Log.e(TAG, "Can't close LOG File Output Stream");
			}
		}

		recentLocation = null;

		settings.unregisterOnSharedPreferenceChangeListener(this);
		// Balances the acquire in onCreate.
		mWakeLock.release();
		
		notifyServiceListeners(false);
		// Reset last, so listeners notified just before can still reach the instance through
		// getServiceObject.
		self = null;
		super.onDestroy();
	}

	protected PendingIntent makeTrackingActivityPendingIntent() {
		return app.makeTrackingActivityPendingIntent();
	}

	private void showTrackingNotPossibleDialog() {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.tracking_not_possible)
				.setMessage(R.string.tracking_not_possible_text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/** Add ServiceListener to listen for service start and stop */
	public static void addServiceListener(ServiceListener serviceListener) {
		// Duplicate adds are ignored, so each listener is notified at most once per event.
		if (!serviceListeners.contains(serviceListener)) {
			serviceListeners.add(serviceListener);
		}
	}

	/** Remove ServiceListener */
	public static void removeServiceListener(ServiceListener serviceListener) {
		serviceListeners.remove(serviceListener);
	}

	/**
	 * Called with true at the end of onCreate and with false in onDestroy.
	 */
	protected static void notifyServiceListeners(boolean startedServices) {
		for (ServiceListener serviceListener : serviceListeners) {
			if (startedServices) {
				serviceListener.serviceStarted();
			}
			else {
				serviceListener.serviceStopped();
			}
		}
	}

	public Hashtable<String, LocationParameter> getRecentLocationParameters() {
		return mRecentLocationParameters;
	}

	public boolean isRunning() {
		// Looks up the concrete subclass by its class name.
		return isServiceRunning(getClass());
	}
	
	public boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // On newer Android versions getRunningServices returns only the caller's own services,
	    // which is enough because the class belongs to this app.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}


	/**
	 * Static variant for callers without a service instance; it compares fully qualified class
	 * names.
	 */
	public static boolean isServiceRunning(Context ctx, String serviceFullClassName) {
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceFullClassName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	private boolean stopImmediately = false;
	public boolean isStopImmediately() {
		return stopImmediately;
	}
	public void setStopImmediately(boolean stopImmediately) {
		this.stopImmediately = stopImmediately;
	}

	protected void issueNotification() {
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

	}

	protected boolean useNewNotificationService() {
		return false;
	}

}
