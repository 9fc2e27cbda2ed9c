/*
 * Turns raw platform location fixes into a filtered stream of save-worthy track points and hands
 * each one to registered listeners, including a track saver when file saving is enabled. Settings
 * are read from the default SharedPreferences at construction and refreshed key by key through the
 * change callback. start() obtains the LocationManager and registers providers, so it must run
 * before pauseLocationProviders() or stop(). Each fix then passes isValidLocation, getSavingReason
 * and an optional date correction taken from the first valid NMEA RMC sentence, and it reschedules
 * two wakeup alarms. The static dateOffset and nmeaDateMillis are shared by all instances and are
 * reset only by stop().
 */
package de.braranex.wiatrack.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.receiver.KeepAliveReceiver;
import de.braranex.wiatrack.receiver.ReloadAGPSReceiver;
import de.braranex.wiatrack.tracksaver.TrackSaver;
import de.braranex.wiatrack.util.MockLocationProvider;
import de.braranex.wiatrack.util.NMEAMessageParsingUtil;
import de.braranex.wiatrack.util.WiatrackLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One object receives both location callbacks and preference changes, so settings edited while
 * tracking change the filter thresholds of the next fix without a restart.
 */
public class WiatrackLocationListener implements LocationListener, SharedPreferences.OnSharedPreferenceChangeListener {



    public static final String MOCK_DATA_FILE_NAME = "mockdata.txt";
	private static final String TAG = "WiatrackLoctnListnr";
    /**
     * Milliseconds. The low-speed jump filter in isValidLocation only applies to two fixes whose
     * timestamps are less than this far apart.
     */
    private static final long MAX_GPS_TIME_BETWEEN_LOCATIONS = 2000;
    private static final int REQUEST_CODE = 0;
	/**
	 * The literal 00 is an octal zero, the same value as REQUEST_CODE. The two PendingIntents
	 * still stay distinct because their intents name different receiver classes.
	 */
	private static final int REQUEST_CODE_AGPS = 00;

	protected WiatrackApplication app = null;

	/**
	 * Passed to requestLocationUpdates as the minimum interval (seconds, multiplied by 1000) and
	 * the minimum distance in meters. They are re-read on every resumeLocationProviders().
	 */
	protected int minSecondsLocationUpdate = 1;
	protected int minMetersLocationUpdate = 1;

	/**
	 * Save triggers checked in getSavingReason against the last saved fix: elapsed seconds, meters
	 * moved and change of heading in degrees.
	 */
	protected int measureEverySeconds = 5;
	protected int measureEveryMeters = 35;
	protected int measureEveryDegrees = 12;
	protected int maxSpeed = 300; // km/h
	/**
	 * Also used as a distance threshold in meters, both for the low-speed jump filter and for
	 * dropping fixes too close to the last saved one.
	 */
	protected int maxAccuracy = 35; // in meters
	/**
	 * Held in m/s after fetchMinSpeed converts the km/h setting.
	 */
	protected float minSpeed = 0.0f;
	/**
	 * Delay in seconds before the restart keep-alive alarm fires. Every new fix pushes it back by
	 * this amount.
	 */
	protected int restartAfterSeconds = 300;
	protected int reloadAGPSAfterSeconds = 420; // 7 min

	protected WiatrackGPSStatusListener gpsListener = null;

	/**
	 * Time difference to add to the UTC time in millis
	 */
	protected static long dateOffset = -1;
	/**
	 * Long.MIN_VALUE means no RMC date has arrived yet. MyNmeaListener sets it once and then
	 * unregisters itself.
	 */
	protected static long nmeaDateMillis = Long.MIN_VALUE;
	protected LocationManager mgr = null;
	private boolean calculateDateOffset = false;
	protected boolean replaceTime;

	/**
	 * The last fix that was saved and the last fix that was received, each with the system time
	 * when it was handled. The received pair is updated even for rejected fixes.
	 */
	protected WiaTrackerLocation mPreviousSavedLocation = null;
	protected long mPreviousSavedTime = 0;
	protected Location mPreviousLocation = null;
	protected long mPreviousTime = 0;

	/**
	 * Copy-on-write, so notifyListeners iterates a snapshot while listeners are added or removed,
	 * for example when stop() detaches the track saver.
	 */
	private CopyOnWriteArrayList<OnLocationFilteredListener> locationFilteredListeners = new CopyOnWriteArrayList<OnLocationFilteredListener>();

	private MyNmeaListener nmeaListener;

	/**
	 * Kept so that each reschedule and stop() can cancel the alarm that is currently armed.
	 */
	private PendingIntent lastPendingIntent_RestartService;
	private PendingIntent lastPendingIntent_ReloadAGPS;
	private TrackSaver kmlSaver;
	private boolean saveTrackToFile;
	private AlarmManager alarmManager;
	private int minSatellites;

	/*
	* Expert settings
	* */
	private boolean validationEnabled;

	/**
	 * Holds "gps", "network" or "gpsandnetwork". The last value makes resumeLocationProviders
	 * register both providers.
	 */
	private String mLocationProvider;
	public SharedPreferences settings;
	private boolean mStarted;
	private boolean mPaused;
	/**
	 * Notification id in the range 0 to 99999, so repeated notifications from this instance
	 * replace each other.
	 */
	private int mId;
	/**
	 * Whether to use the accelerometer.
	 */
	private boolean mAccelerometerEnabled;

	/**
	 * Minimum delay between accelerometer readings (in seconds).
	 */
	private int mAccelerometerGap;

	/**
	 * Minimum shake intensity to consider (in G's).
	 */
	private float mAccelerometerThreshold;

	/**
	 * Listener for accelerometer readings
	 */
	private AccelerometerListener mAccelerometerListener;


	public WiatrackLocationListener(WiatrackApplication app) {
		super();
		this.app = app;
		minSatellites = 0;
		validationEnabled = true;

		mLocationProvider = LocationManager.GPS_PROVIDER;
		mStarted = false;
		mPaused = true;
		mId = (int) (100000 * Math.random());


		mAccelerometerEnabled = false;
		mAccelerometerGap = 30;
		mAccelerometerThreshold = 1.2f;
		nmeaListener = null;
		// Runs after the hard-coded defaults above, so the stored preferences overwrite them. It
		// also registers this object for preference changes.
		initSettings();

		lastPendingIntent_RestartService = null;
		// Created after initSettings so that it receives the gap and threshold from the stored
		// preferences rather than the constructor defaults.
		mAccelerometerListener = new AccelerometerListener(this,
				mAccelerometerThreshold, mAccelerometerGap);
	}

	public void start() {

		Log.d(TAG, "get location manager");
		mgr = (LocationManager) app.getSystemService(
				Context.LOCATION_SERVICE);

		// Clearing both references makes the next fix pass validation unconditionally and be saved
		// with REASON_POWER_ON. mPreviousTime is not cleared here, so the second branch of
		// getSavingReason is the one that triggers.
		mPreviousLocation = null;
		mPreviousSavedLocation = null;
		resumeLocationProviders();

		if (mAccelerometerEnabled) {
			mAccelerometerListener.start(app);
		}

		// The saver only receives fixes through the listener list. Changing SaveTracksToFiles
		// while running takes effect only on the next start().
		if (saveTrackToFile) {
			kmlSaver = new TrackSaver(app);
			addOnLocationFilteredListener(kmlSaver);
		}
		mStarted = true;
	}

	public void resumeLocationProviders() {
		if (app.isUseMockLocations()) {
			startMockLocationsProvider();
		} else {
			// These two values are not refreshed by onSharedPreferenceChanged, so re-reading them
			// here lets a pause/resume pick up edits.
			refreshMinMetersLocationUpdate();
			refreshMinSecondsLocationUpdate();

			if (LocationManager.GPS_PROVIDER.equals(mLocationProvider) || "gpsandnetwork".equals(mLocationProvider)) {
				prepareGPSProvider();
			}
			if (LocationManager.NETWORK_PROVIDER.equals(mLocationProvider) || "gpsandnetwork".equals(mLocationProvider)) {

				prepareNetworkProvider();
			}
		}

		// Both alarms are armed even in mock mode. onLocationChanged keeps pushing them forward as
		// long as fixes arrive.
		createKeepAliveAlarm_RestartService();
		createKeepAliveAlarm_ReloadAGPS();

		mPaused = false;
	}

	/**
	 * Shows play or pause icon and text under the same id mId, replacing any earlier notification
	 * from this instance.
	 */
	private void showNotification(boolean moving) {
		int drawableId = android.R.drawable.ic_media_play;
		String altText = "Moving";
		if (!moving) {
			drawableId = android.R.drawable.ic_media_pause;
			altText = "Stationary";
		}

		NotificationCompat.Builder notificationBg = new NotificationCompat.Builder(
				app).setSmallIcon(drawableId)
				.setContentTitle(altText)
				.setContentText(altText);
		NotificationManager notificationManager = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(mId, notificationBg.build());
	}

	private void prepareNetworkProvider() {

        // Unlike GPS, the network provider is only requested when it is enabled; otherwise no
        // network fixes are registered.
        if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            app.writeToLog("Request location updates: LocationManager.NETWORK_PROVIDER,  minSecondsLocationUpdate="
                    + minSecondsLocationUpdate
                    + ", minMetersLocationUpdate="
                    + minMetersLocationUpdate);
            mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    minSecondsLocationUpdate * 1000L, minMetersLocationUpdate,
                    this);
        }
    }

	private void prepareGPSProvider() {
		app.writeToLog("Request location updates: LocationManager.GPS_PROVIDER,  minSecondsLocationUpdate="
				+ minSecondsLocationUpdate
				+ ", minMetersLocationUpdate="
				+ minMetersLocationUpdate);
		mgr.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				minSecondsLocationUpdate * 1000L, minMetersLocationUpdate, this);

		// The NMEA listener only supplies the calendar date used by determineDateOffset. The
		// status listener gives fetchNumberOfSatellites a fallback count.
		nmeaListener = new MyNmeaListener();
		mgr.addNmeaListener(nmeaListener);

		Log.d(TAG, "add gps status listener");
		gpsListener = new WiatrackGPSStatusListener(app, mgr);
		mgr.addGpsStatusListener(gpsListener);

		// Without time correction the offset is fixed at zero, so handleLocation adds nothing to
		// fix times.
		if (!isCalculateDateOffset()) {
			dateOffset = 0;
		}
	}


	protected void initSettings() {
		settings = PreferenceManager.getDefaultSharedPreferences(app);
		settings.registerOnSharedPreferenceChangeListener(this);
		setCalculateDateOffset(settings.getBoolean(
				"Timeoffset", false));

		replaceTime = settings.getBoolean("ReplaceTime", false);

		validationEnabled = settings.getBoolean("FilterLocations", true);


		mLocationProvider = settings.getString("LocationProvider", LocationManager.GPS_PROVIDER);
        // Only prepareGPSProvider registers the NMEA listener. With the network provider alone
        // nmeaDateMillis would never be set, and saveCurrent in handleLocation would stay false.
        if (LocationManager.NETWORK_PROVIDER.equals(mLocationProvider)) {
            setCalculateDateOffset(false);
        }

		// Numeric preferences are stored as strings, so each is parsed with a fallback when the
		// text is not an integer.
		try {
			measureEverySeconds = Integer
					.parseInt(settings.getString("MeasureEverySeconds",
							app.getDefaultMeasureEverySeconds() + ""));
		} catch (NumberFormatException e) {
			measureEverySeconds = app.getDefaultMeasureEverySeconds();
		}

		try {
			measureEveryMeters = Integer
					.parseInt(
							settings.getString("MeasureEveryMeters", app.getDefaultMeasureEveryMeters() + ""));
		} catch (NumberFormatException e) {
			measureEveryMeters = app.getDefaultMeasureEveryMeters();
		}

		try {
			measureEveryDegrees = Integer.parseInt(settings.getString(
					"MeasureEveryDegrees", "12"));
		} catch (NumberFormatException e) {
			measureEveryDegrees = 12;
		}

		refreshMinSecondsLocationUpdate();

		refreshMinMetersLocationUpdate();

		fetchMaxSpeed();

		fetchMaxAccuracy();

		fetchMinSpeed();

		fetchMinSatellites();

		fetchRestartAfterSeconds();

		fetchReloadAGPSAfterSeconds();

		fetchAccelerometerGap();

		fetchAccelerometerThreshold();

		saveTrackToFile = settings.getBoolean("SaveTracksToFiles", false);

		mAccelerometerEnabled = settings.getBoolean("AccelerometerEnabled",
				false);

	}

	private void refreshMinMetersLocationUpdate() {
		try {
			minMetersLocationUpdate = Integer.parseInt(settings.getString(
                    "MinMetersLocationUpdate", "1"));
		} catch (NumberFormatException e) {
			minMetersLocationUpdate = 1;
		}
	}

	private void refreshMinSecondsLocationUpdate() {
		try {
			minSecondsLocationUpdate = Integer.parseInt(settings.getString(
                    "MinSecondsLocationUpdate", "1"));
		} catch (NumberFormatException e) {
			minSecondsLocationUpdate = 1;
		}
	}

	private void fetchMinSatellites() {
		try {
			minSatellites = Integer.parseInt(settings.getString("MinSatellites",
					"4"));
		} catch (NumberFormatException e) {
			minSatellites = 4;
		}

	}

	private void fetchMinSpeed() {
		try {
			// Converts the km/h setting to m/s, e.g. "36" gives 36 * 1000 / 3600 = 10. Unparsable
			// text disables the low-speed filter by using 0.
			minSpeed = Integer.parseInt(settings.getString("MinSpeed",
					"3"))
					* 1000 / 3600;
		} catch (NumberFormatException e) {
			minSpeed = 0f;
		}
	}

	private void fetchMaxSpeed() {
		try {
			maxSpeed = Integer.parseInt(settings.getString("MaxSpeed", "300"));
		} catch (NumberFormatException e) {
			maxSpeed = 300;
		}
	}

	private void fetchMaxAccuracy() {
		try {
			maxAccuracy = Integer
					.parseInt(settings.getString("MaxAccuracy", "35"));
		} catch (NumberFormatException e) {
			maxAccuracy = 35;
		}
	}

	private void fetchRestartAfterSeconds() {
		try {
			restartAfterSeconds = Integer.parseInt(settings.getString(
					"RestartAfterSeconds", "300"));
		} catch (NumberFormatException e) {
			restartAfterSeconds = 300;
		}
	}

	private void fetchReloadAGPSAfterSeconds() {
		try {
			reloadAGPSAfterSeconds = Integer.parseInt(settings.getString(
					"ReloadAGPSAfterSeconds", "420"));
		} catch (NumberFormatException e) {
			reloadAGPSAfterSeconds = 420;
		}
	}

	private void fetchAccelerometerGap() {
		try {
			mAccelerometerGap = Integer.parseInt(settings.getString(
					"AccelerometerTimeout", "30"));
		} catch (NumberFormatException e) {
			mAccelerometerGap = 30;
		}
	}

	private void fetchAccelerometerThreshold() {
		try {
			// The setting is in tenths of a G, e.g. "15" gives 1.5. Text that Integer.parseInt
			// rejects falls back to 1.2.
			mAccelerometerThreshold = Integer.parseInt(settings.getString(
					"AccelerometerThreshold", "12.0")) / 10f;
		} catch (NumberFormatException e) {
			mAccelerometerThreshold = 1.2f;
		}
	}


	private void startMockLocationsProvider() {
		// Replaces the GPS provider with a test provider and listens to it with zero minimum time
		// and distance, so every injected fix reaches onLocationChanged.
		mgr.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false,
				false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
		mgr.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
		mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);


		try {
			File externalFilesDir = app
					.getExternalFilesDir(null);

			// getExternalFilesDir returns null when shared storage is unavailable. The test
			// provider stays registered but nothing feeds it.
			if (externalFilesDir == null) {
				WiatrackLog.writeToLog("externalFilesDir==null can not start MockLocationsProvider");
				return;
			}

			List<String> lines = new ArrayList<String>();
			String absolutePath = externalFilesDir.getAbsolutePath() + "/" + app.getServiceFilesDirectory();
			// The file is read from the service files directory under the app's external files
			// directory, one entry per line, all read before replay starts.
			FileInputStream fstream = new FileInputStream(new File(absolutePath + "/" + MOCK_DATA_FILE_NAME));
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

			String strLine;

			while ((strLine = br.readLine()) != null) {
				lines.add(strLine);
			}

			Log.e("BLA", lines.size() + " lines");
			MockLocationProvider mockLocationProvider = new MockLocationProvider(mgr, LocationManager.GPS_PROVIDER,
					lines);
			mockLocationProvider.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	@Override
	public void onLocationChanged(final Location location) {

		// Expired fixes are dropped before the alarms are rescheduled, so the keep-alive alarms
		// then fire after their full delays.
		if (app.isTrialPeriodExpired(location.getTime())) {
			app.writeToLog("Testing period expired");
			return;
		}
		app.writeToLog(
				"onLocationChange() location:" + location.toString());
		// Rescheduling on every fix means the alarms only fire once no fix has arrived for
		// restartAfterSeconds or reloadAGPSAfterSeconds.
		createKeepAliveAlarm_RestartService();
		createKeepAliveAlarm_ReloadAGPS();

		handleLocation(location);
	}

	private void handleLocation(Location location) {

		long currentTime = System.currentTimeMillis();
		// True once an RMC date has been captured while time correction is on.
		boolean dateOffsetCalculated = isCalculateDateOffset() && nmeaDateMillis != Long.MIN_VALUE;

		boolean validLocation = validationEnabled ? isValidLocation(
				mPreviousTime, currentTime, mPreviousLocation,
				mPreviousSavedLocation, location)
				: true;

		// Updated before the validity result is used, so the next fix is compared against this one
		// even if it is rejected now.
		mPreviousLocation = location;
		mPreviousTime = currentTime;


		if (!validLocation) {
			app.writeToLog(
					"Location invalid: " + location);
			return;
		}

		byte numberOfSatellites = fetchNumberOfSatellites(location);

		/**
		 * The location object which will be used this time
		 */
		WiaTrackerLocation wiaLoc = new WiaTrackerLocation(location, numberOfSatellites);

		int savingReason = getSavingReason(currentTime, wiaLoc);

		boolean shouldBeSaved = (savingReason != LocationParameter.REASON_NOREASON);

		// When time correction is on, save-worthy fixes are discarded until the NMEA date is
		// known, so every saved fix gets a corrected time.
		boolean saveCurrent = (!isCalculateDateOffset() || dateOffsetCalculated)
				&& shouldBeSaved;

		Log.v(TAG,
				"calculateDateOffset=" + isCalculateDateOffset());
		Log.v(TAG, "dateOffsetCalculated=" + dateOffsetCalculated);
		Log.v(TAG, "shouldBeSaved=" + shouldBeSaved);
		Log.v(TAG, "saveCurrent=" + saveCurrent);

		if (saveCurrent) {

			// The offset is computed only on the first saved fix after stop() or after the
			// Timeoffset setting is turned on, then reused.
			if (dateOffset == -1) {
				if (!isCalculateDateOffset()) {
					dateOffset = 0;
				} else {
					determineDateOffset(wiaLoc.getTime());
				}
			}

			wiaLoc.setTime(wiaLoc.getTime() + dateOffset);

			// Overrides the corrected GPS time with the device clock when ReplaceTime is set.
			if (replaceTime) {
				wiaLoc.setTime(currentTime);
			}
			onSaveWorthyLocationReceived(savingReason, wiaLoc);

			// Updated after the listeners run, so onSaveWorthyLocationReceived still sees the
			// previous saved fix.
			mPreviousSavedTime = currentTime;
			mPreviousSavedLocation = wiaLoc;
		} else {
			app.writeToLog("Don't save location: "
					+ location);
		}
	}

	/**
	 * Checks run in order: accuracy, reported speed or low-speed jump, distance from the last
	 * saved fix, derived speed, satellite count. Later checks only run while the fix is still
	 * valid.
	 */
	private boolean isValidLocation(long previousTime, long currentTime,
									Location previousLocation, Location previousLocationToSave,
									Location recentLocation) {
		// check if first point of track
		if (previousTime == 0) {
			app.writeToLog(
					"Position should be saved because previousTime==0");
			return true;
		}
		// if not first point of track, check location is valid
		else {
			// check if valid data exist for checking
			if (previousLocation != null && previousLocationToSave != null) {
				boolean valid = true;
				// 1. check accuracy not bigger than settings
				if (recentLocation.hasAccuracy()
						&& recentLocation.getAccuracy() > maxAccuracy) {
					valid = false; // location is not accuracy

					app.writeToLog("Position should be filtered out because accuracy = "
							+ recentLocation.getAccuracy()
							+ " > "
							+ maxAccuracy);
				}
				// 2. check speed not bigger than settings
				else if (recentLocation.hasSpeed()
						&& previousLocation.hasSpeed()
						&& recentLocation.getSpeed() > maxSpeed * 1000 / 3600) {

					valid = false;

				} else if (recentLocation.hasSpeed()
						&& previousLocation.hasSpeed()
						&& recentLocation.getSpeed() <= minSpeed
						&& previousLocation.getSpeed() <= minSpeed
						&& recentLocation.getTime()
                        - previousLocation.getTime() < MAX_GPS_TIME_BETWEEN_LOCATIONS) {
					// filter out jumps while both locations are below the min speed setting
					if (recentLocation.distanceTo(previousLocation) > maxAccuracy) {
						app.writeToLog("Position should be filtered out because the distance="
								+ recentLocation.distanceTo(previousLocation)
								+ " between locations is greater than maxAccuracy="
								+ maxAccuracy);
						valid = false;
					}

				}

				// 3. check location is not recorded within maxAccuracy meters from
				// last saved one
				if ( valid &&
						recentLocation.distanceTo(previousLocationToSave) < maxAccuracy) {
					valid = false;
					app.writeToLog("Position should be filtered out because the distance="
							+ recentLocation.distanceTo(previousLocation)
							+ " between locations is smaller than maxAccuracy="
							+ maxAccuracy);
				}
				// 4. check speed calculated according to location not bigger
				// than settings
				else if (valid) {

					// Speed derived from position and timestamps, e.g. 100 m over 2000 ms gives 50
					// m/s, under the 83 m/s limit for 300 km/h. Equal timestamps give an infinite
					// speed for any nonzero distance, which fails the check.
					float speed = recentLocation.distanceTo(previousLocation)
							/ ((recentLocation.getTime() - previousLocation
							.getTime()) / 1000f);
					if (speed > maxSpeed * 1000 / 3600) {
						valid = false;
						app.writeToLog("Position should be filtered out because the unit is moving too fast. Speed="
								+ speed
								+ " locations is greater than maxSpeed="
								+ maxSpeed * 1000 / 3600);
					}
				}
				// 5. check sufficient number of satellites
				if (valid) {
					// The satellite check only runs when the fix carries a "satellites" extra. An
					// unparsable value counts as exactly minSatellites and passes.
					Bundle extras = recentLocation.getExtras();
					if (extras != null && extras.containsKey("satellites")) {
						Object sats = extras.get("satellites");
						int numberOfSatellites;
						try {
							numberOfSatellites = Integer.parseInt(sats
									.toString());
						} catch (NumberFormatException e) {
							numberOfSatellites = minSatellites;
						}
						if (numberOfSatellites < minSatellites) {
							valid = false;
							app.writeToLog("Position should be filtered out because the number of satellites="
									+ numberOfSatellites
									+ " is lesser than minSatellites="
									+ minSatellites);
						}
					}
				}


				return valid;
			} else {
				app.writeToLog(
						"Position should be saved because previousLocation == null");
				return true;
			}
		}
	}

	/**
	 * Adds a new location filtered listener to inform UI etc.
	 *
	 * @param listener The new listener
	 */
	public void addOnLocationFilteredListener(
			OnLocationFilteredListener listener) {
		// Duplicates, judged by equals, are ignored, so calling start() repeatedly does not
		// register the same saver twice.
		if (!locationFilteredListeners.contains(listener)) {
			locationFilteredListeners.add(listener);
		}
	}

	/**
	 * Removes a location filtered listener.
	 */
	public void removeOnLocationFilteredListener(
			OnLocationFilteredListener listener) {
		locationFilteredListeners.remove(listener);

	}

	private void removeAllOnLocationFilteredListener() {
		// Swaps in a new empty list rather than clearing the old one, so an iteration already
		// running in notifyListeners finishes on the old snapshot.
		locationFilteredListeners = new CopyOnWriteArrayList<OnLocationFilteredListener>();
	}

	/**
	 * Notifies listeners about a recent location. The
	 * {@link OnLocationFilteredListener#onLocationFiltered(WiaTrackerLocation)} method
	 * will be called.
	 *
	 * @param recentLocation The recent location
	 */
	protected void notifyListeners(WiaTrackerLocation recentLocation) {
		for (OnLocationFilteredListener listener : locationFilteredListeners) {
			listener.onLocationFiltered(recentLocation);
		}
	}


	@Override
	public void onProviderDisabled(String provider) {
		app.writeToLog("onProviderDisabled()");

	}

	@Override
	public void onProviderEnabled(String provider) {
		app.writeToLog("onProviderEnabled()");

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		String statusStr;
		// Status changes are only logged; they do not pause or restart tracking.
		switch (status) {

			case LocationProvider.OUT_OF_SERVICE:
				statusStr = "Status changed to " + "LocationProvider.OUT_OF_SERVICE";
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				statusStr = "Status changed to " + "LocationProvider.TEMPORARILY_UNAVAILABLE";
				break;
			case LocationProvider.AVAILABLE:
				statusStr = "Status changed to " + "LocationProvider.AVAILABLE";
				break;
			default:
				statusStr = "Status changed to " + " unknown value";
		}


		app.writeToLog(statusStr);

	}

	protected void determineDateOffset(long time) {
		// Truncates the GPS fix time to midnight UTC of its day and compares that with the NMEA
		// date.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(time);
		// set to start of day
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long dateByGPS = cal.getTime().getTime();

		dateOffset = nmeaDateMillis - dateByGPS;

		long abs = Math.abs(dateOffset);

		// Differences under 10 minutes count as none. Differences up to one day plus 10 minutes,
		// of either sign, become exactly minus one day: 86,400,000 or -86,400,000 both map to
		// -86,400,000. Larger differences are kept as they are.
		if (abs < 10 * 60 * 1000) {
			// less than 10 minutes
			dateOffset = 0;
		} else if (abs <= (24 * 60 * 60 * 1000 + 10 * 60 * 1000)) {
			// nearly 1 day
			dateOffset = -24 * 60 * 60 * 1000;
		}
		Log.d(TAG, "determined dateOffset=" + dateOffset);

	}

	/**
	 * Captures the date from the first valid RMC sentence and then detaches itself, so later
	 * sentences cost only the early return.
	 */
	protected class MyNmeaListener implements GpsStatus.NmeaListener {

		@Override
		public void onNmeaReceived(long timestamp, String nmeaSentence) {
			// Returns at once after the first date is stored; nmeaDateMillis is static, so a date
			// already captured by any instance stops parsing too.
			if (nmeaDateMillis != Long.MIN_VALUE || nmeaSentence == null) {
				return;
			}

			// Matches "$", a two-character talker id, "RMC", a numeric time field and status "A",
			// ending in CRLF. Sentences without valid data are skipped.
			boolean matches = nmeaSentence
					.matches("\\$..RMC,\\d+\\.*\\d*,A.*\\r\\n");

			if (matches) {

				long dateMillisField = NMEAMessageParsingUtil.parseDateMillisFromRMCString(nmeaSentence);
				// -1 is the parser's failure value; the listener stays registered and tries the
				// next sentence.
				if (dateMillisField != -1) {
					nmeaDateMillis = dateMillisField;
					mgr.removeNmeaListener(nmeaListener);
					Log.d(TAG, "nmeaDateMillis calculated:" + nmeaDateMillis
							+ " NmeaListener removed.");
				}

			}

		}
	}

	public void stop() {
		mAccelerometerListener.stop();
		if (kmlSaver != null) {
			removeOnLocationFilteredListener(kmlSaver);
			kmlSaver.stop();
			kmlSaver = null;
		}
		if (lastPendingIntent_RestartService != null) {
			alarmManager.cancel(lastPendingIntent_RestartService);
			lastPendingIntent_RestartService = null;
		}
		if (lastPendingIntent_ReloadAGPS != null) {
			alarmManager.cancel(lastPendingIntent_ReloadAGPS);
			lastPendingIntent_ReloadAGPS = null;
		}
		// Resetting the static date state makes the next start() wait for a fresh RMC date and
		// recompute the offset.
		nmeaDateMillis = Long.MIN_VALUE;
		dateOffset = -1;
		pauseLocationProviders();

		nmeaListener = null;
		mStarted = false;
	}

	public void pauseLocationProviders() {
		// Only the restart alarm is cancelled here and its reference is kept. The reload A-GPS
		// alarm stays armed until stop().
		if (lastPendingIntent_RestartService != null) {
			alarmManager.cancel(lastPendingIntent_RestartService);
		}
		// Uses mgr from start(), so this needs start() to have run at least once.
		mgr.removeUpdates(this);
		mgr.removeNmeaListener(nmeaListener);
		mgr.removeGpsStatusListener(gpsListener);
		mPaused = true;
	}

	public boolean isCalculateDateOffset() {
		return calculateDateOffset;
	}

	public void setCalculateDateOffset(boolean calculateDateOffset) {
		this.calculateDateOffset = calculateDateOffset;
	}

	public byte fetchNumberOfSatellites(Location location) {

		Bundle extras = location.getExtras();
		byte numberOfSatellites = 0;

		// The count from the fix's extras is preferred. A missing, zero or unparsable value falls
		// back to the GPS status listener, which exists only after prepareGPSProvider.
		if (extras != null && extras.containsKey("satellites")) {
			Object sats = extras.get("satellites");
			try {
				numberOfSatellites = (byte) Integer.parseInt(sats.toString());
			} catch (NumberFormatException e) {
				// ignore
			}
		}

		if (numberOfSatellites == 0 && gpsListener != null) {
			numberOfSatellites = (byte) gpsListener.getNumberOfSatellites();
		}

		return numberOfSatellites;
	}

	/**
	 * Keys not handled here, such as MeasureEverySeconds, MeasureEveryMeters and
	 * MeasureEveryDegrees, are only read by initSettings. The minimum update values are re-read on
	 * the next resumeLocationProviders().
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key) {
		if ("ReplaceTime".equals(key)) {
			replaceTime = sharedPreferences.getBoolean("ReplaceTime",
					false);
		} else if ("FilterLocations".equals(key)) {
			validationEnabled = sharedPreferences.getBoolean("FilterLocations",
					true);

		} else if ("MaxAccuracy".equals(key)) {
			fetchMaxAccuracy();

		} else if ("MaxSpeed".equals(key)) {
			fetchMaxSpeed();

		} else if ("MinSpeed".equals(key)) {
			fetchMinSpeed();
		} else if ("MinSatellites".equals(key)) {
			fetchMinSatellites();

		} else if ("Timeoffset".equals(key)) {
			if (LocationManager.NETWORK_PROVIDER.equals(mLocationProvider)) {
				setCalculateDateOffset(false);
			} else {
				setCalculateDateOffset(sharedPreferences.getBoolean("Timeoffset", false));

				if (isCalculateDateOffset()) {
					// Setting -1 makes the next saved fix recompute the offset from the NMEA date.
					dateOffset = -1;
				} else {
					dateOffset = 0;
				}
			}
        } else if ("LocationProvider".equals(key)) {

			// The new provider choice only changes registrations on the next
			// resumeLocationProviders(); current registrations stay in place.
			mLocationProvider = settings.getString("LocationProvider", LocationManager.GPS_PROVIDER);

			if (LocationManager.NETWORK_PROVIDER.equals(mLocationProvider)) {
                setCalculateDateOffset(false);
            } else {
                setCalculateDateOffset(sharedPreferences.getBoolean(
                        "Timeoffset", false));
            }

		} else if ("RestartAfterSeconds".equals(key)) {
			fetchRestartAfterSeconds();

		} else if ("ReloadAGPSAfterSeconds".equals(key)) {
			fetchReloadAGPSAfterSeconds();

		} else if ("AccelerometerTimeout".equals(key)) {
			fetchAccelerometerGap();
			mAccelerometerListener.setGap(mAccelerometerGap);

		} else if ("AccelerometerThreshold".equals(key)) {
			fetchAccelerometerThreshold();
			mAccelerometerListener.setThreshold(mAccelerometerThreshold);

		} else if ("AccelerometerEnabled".equals(key)) {
			mAccelerometerEnabled = sharedPreferences.getBoolean(
					"AccelerometerEnabled", false);
			// The accelerometer listener is only started in start(), so toggling it takes a full
			// stop and start while tracking.
			restartIfNecessary();

		} else if ("SaveTracksToFiles".equals(key)) {
			saveTrackToFile = settings.getBoolean("SaveTracksToFiles", false);
		}
	}

	private void restartIfNecessary() {
		if (mStarted) {
			stop();
			start();
		}

	}

	public void onSaveWorthyLocationReceived(int savingReason, WiaTrackerLocation location) {


		// Runs before handleLocation updates mPreviousSavedLocation, so the second argument is the
		// fix saved before this one. getCurrentParameters here returns null; subclasses can
		// override it to supply parameters.
		Hashtable<String, LocationParameter> currentParameters = getCurrentParameters(location, mPreviousSavedLocation);

		//Implementation specific parameters
		location.addAllParameters(currentParameters);

		app.writeToLog(
				"Save worthy location received: " + location
		);

		notifyListeners(location);

	}

	/**
	 * Checks if a new location is save worthy
	 *
	 * @param currentTime    the current system time in millis
	 * @param recentLocation the location to check
	 * @return the saving reason, or -1 if the location should not be saved
	 */
	protected int getSavingReason(long currentTime, WiaTrackerLocation recentLocation) {

		if (mPreviousTime == 0) {
			app.writeToLog(
					"Position should be saved because previousTime==0");
			return LocationParameter.REASON_POWER_ON;
		} else if (mPreviousSavedLocation == null) {
			app.writeToLog(
					"Position should be saved because previousLocation == null");
			return LocationParameter.REASON_POWER_ON;
		} else {
			// check for time since last location
			if (currentTime - mPreviousSavedTime > measureEverySeconds * 1000L) {
				String s = "Position should be saved because ( currentTime - previousSavedTime ) > measureEverySeconds*1000L "
                        + " = (" + (currentTime - mPreviousSavedTime)
                        + "  >  " + measureEverySeconds * 1000L;
				app.writeToLog(s);
				return LocationParameter.REASON_INTERVAL_TIMER;
			}

			// check for meters since last saved
			else if (recentLocation.distanceTo(mPreviousSavedLocation) > measureEveryMeters) {
				String s = "Position should be saved because location.distanceTo(previousLocation) > measureEveryMeters "
                        + "= "
                        + recentLocation.distanceTo(mPreviousSavedLocation)
                        + " > " + measureEveryMeters;
				app.writeToLog(s);

				return LocationParameter.REASON_DISTANCE;
			}

			// check for degrees since last saved
			else if (recentLocation != null && mPreviousSavedLocation != null) {
				float bearing = -1;
				if (recentLocation.hasBearing() && mPreviousSavedLocation.hasBearing()) {

					app.writeToLog("location.hasBearing() == true");
					bearing = getDiffBearing(recentLocation);
				} else {
					app.writeToLog("location.hasBearing() == false");
					bearing = recentLocation.bearingTo(mPreviousSavedLocation);
				}
				if (bearing > measureEveryDegrees) {
					app.writeToLog(
							"Position should be saved because location.bearingTo(previousLocation) > measureEveryDegrees "
                                    + "= "
                                    + bearing
                                    + " > " + measureEveryDegrees);
					return LocationParameter.REASON_DIRECTION_CHANGED;
				}

			}
		}

		return LocationParameter.REASON_NOREASON; // location should not be added
	}


	private float getDiffBearing(WiaTrackerLocation recentLocation) {
		return Math.abs(recentLocation.getBearing() - mPreviousSavedLocation.getBearing());
	}

	private void createKeepAliveAlarm_RestartService() {

		// Set the alarm here.

		Intent intent = new Intent(app, KeepAliveReceiver.class);
		// A fixed request code with FLAG_UPDATE_CURRENT reuses the same PendingIntent. Its
		// previous alarm is cancelled before the alarm is rescheduled.
		PendingIntent sender = PendingIntent.getBroadcast(app, REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		if (lastPendingIntent_RestartService != null) {
			alarmManager.cancel(lastPendingIntent_RestartService);
		}
		long now = System.currentTimeMillis();
		// The delay is computed in int milliseconds before widening, e.g. 300 s gives 300,000 ms.
		long firstTime = System.currentTimeMillis() + (restartAfterSeconds * 1000);
		app.writeToLog(" Setting keep alive alarm to: " + firstTime + " Current time: " + now);

		// Schedule the alarm!
		if (Build.VERSION.SDK_INT >= 19) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, firstTime, sender);

		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, firstTime, sender);
		}
		lastPendingIntent_RestartService = sender;
	}

	private void createKeepAliveAlarm_ReloadAGPS() {

		// Set the alarm here.

		Intent intent = new Intent(app, ReloadAGPSReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(app, REQUEST_CODE_AGPS, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		// Cancels the previous alarm first, so only one reload alarm is pending at a time.
		if (lastPendingIntent_ReloadAGPS != null) {
			alarmManager.cancel(lastPendingIntent_ReloadAGPS);
		}
		long now = System.currentTimeMillis();
		// E.g. the default 420 s schedules the reload 420,000 ms from now.
		long firstTime = System.currentTimeMillis() + (reloadAGPSAfterSeconds * 1000);
		app.writeToLog(" Setting reload A-GPS keep alive alarm to: " + firstTime + " Current time: " + now);

		// Schedule the alarm!
		if (Build.VERSION.SDK_INT >= 19) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, firstTime, sender);

		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, firstTime, sender);
		}
		lastPendingIntent_ReloadAGPS = sender;
	}

	public boolean isPaused() {
		return mPaused;
	}

	public WiaTrackerLocation getPreviousSavedLocation() {
		return mPreviousSavedLocation;
	}

	/**
	 * Hook for per-fix parameters, called with the new fix and the fix saved before it.
	 */
	public Hashtable<String, LocationParameter> getCurrentParameters(Location location, Location previousLocation) {
		return null;
	}
}
