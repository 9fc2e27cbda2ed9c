package de.braranex.wiatrack.util.location;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.OnLocationFilteredListener;
import de.braranex.wiatrack.service.WiatrackLocationListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches a recent location: the one stored in the running service,
 * a fresh filtered location, or, after a timeout, the last best known location.
 */
public class RecentLocationFetcher implements OnLocationFilteredListener {
	/**
	 * SDK level 9 chooses the Gingerbread finder.
	 */
	public static boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= 9;

	/**
	 * Must be set before startLocationFetch(); it is called without a null check.
	 */
	RecentLocationListener recentLocationListener = null;

	/**
	 * Poll interval. The actual wait can exceed the timeout by up to this much.
	 */
	protected static final long	SLEEP_FOR	= 2 * 1000;		// check every 2 seconds

	Context context = null;

	/**
	 * Flag is set when a location is received in method
	 * {link #onLocationFiltered(WiaTrackerLocation)}, or when the polling thread times out; whoever
	 * sets it first delivers the result.
	 */
	protected final AtomicBoolean freshLocationFetched = new AtomicBoolean(false);

	public RecentLocationFetcher(Context context) {
		this.context = context;
	}

	public void setRecentLocationListener(RecentLocationListener recentLocationListener) {
		this.recentLocationListener = recentLocationListener;
	}

	/**
	 * A location cached by the running service is delivered at once on the caller's thread.
	 * Otherwise the result arrives later on a location callback or the polling thread.
	 */
	public void startLocationFetch() {
		WiatrackApplication app = (WiatrackApplication)context.getApplicationContext();
		BackgroundService backgroundService = app.getBackgroundService();

		// Use recently acquired location stored in the service object if service running
		if(app.isServiceRunning() && backgroundService != null) {
			WiaTrackerLocation recentLocation = backgroundService.recentLocation;
			if (recentLocation!=null) {
				recentLocationListener.recentLocationFetched(recentLocation);
				return;
			}
		}

		// 120000 ms = 2 minutes.
		long timeOut = 120000L;
		startFetchingLocationThread(timeOut);

	}

	/**
	 * Waits and checks whether a location has been fetched already.<br/>
	 * If the timeout is exceeded,
	 * a location attempts to be fetched by
	 * {link #fetchLastBestKnownLocation()}.
	 * 
	 * @param timeOut timeOut in ms for location fetching
	 */
	private void startFetchingLocationThread(final long timeOut) {
		locationListener = ((WiatrackApplication)context.getApplicationContext()).getLocationListener();
		freshLocationFetched.set(false);
		locationListener.addOnLocationFilteredListener(this);
		// A running service has started the listener already and stops it itself.
		if (!isServiceRunning()) locationListener.start();

		new Thread(new Runnable() {  // only until we get a location
			public void run() {
				long t0 = System.currentTimeMillis();

				// wait until a fresh location received, or timeout
				while (true) {
					try {
						// An interrupt does not stop the wait; the loop continues.
						Thread.sleep(SLEEP_FOR);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (freshLocationFetched.get()) {
						return;
					}
					// With 2 s sleeps, a 120 s timeout ends after about 61 checks.
					if (System.currentTimeMillis()-t0 > timeOut) {
						break;
					}
				}

				// Fresh location fetch timed out, unless a location came in meanwhile.
				if (!freshLocationFetched.compareAndSet(false, true)) {
					return;
				}
				// Try to obtain recently available location.
				WiaTrackerLocation lastBestKnownLocation = fetchLastBestKnownLocation();
				stopListening();
				// Without any known location there is nothing to deliver.
				if (lastBestKnownLocation != null) {
					recentLocationListener.recentLocationFetched(lastBestKnownLocation);
				}
			}
		}).start();
	}

	private WiaTrackerLocation fetchLastBestKnownLocation() {
		LastLocationFinder finder = null;
        if (SUPPORTS_GINGERBREAD) {
    		finder = new GingerbreadLastLocationFinder(context);
        }
        else {
    		finder = new LegacyLastLocationFinder(context);
        }		
        Location location = finder.getLastBestLocation(0, 0);  // don't care
        if (location == null) {
        	return null;
        }

        return new WiaTrackerLocation(location, fetchNumberOfSatellites(location));
	}

	/**
	 * Returns 0 when the "satellites" extra is missing or not numeric. The byte cast wraps values
	 * above 127, e.g. 200 becomes -56.
	 */
	public static byte	fetchNumberOfSatellites(Location location) {
		byte n = 0;
		Bundle extras = location.getExtras();
		if (extras!=null && extras.containsKey("satellites")) {
			Object o = extras.get("satellites");
			try {
				n = (byte)Integer.parseInt(o.toString()); // not efficient, but safe
			} catch (NumberFormatException e) {
			}
		}
		return n;
	}

	/**
	 * Set in startFetchingLocationThread(); onLocationFiltered() relies on it.
	 */
	private WiatrackLocationListener locationListener;
	
	@Override
	public void onLocationFiltered(WiaTrackerLocation location) {
		// Only the first filtered location is delivered and this fetcher stops listening. The flag
		// ends the polling thread at its next check.
		if(freshLocationFetched.compareAndSet(false, true)) {
			stopListening();
			recentLocationListener.recentLocationFetched(location);
		}
	}

	/**
	 * Stops listening for this fetcher; the location listener itself stops unless a running
	 * service uses it.
	 */
	private void stopListening() {
		locationListener.removeOnLocationFilteredListener(this);
		if (!isServiceRunning()) {
			locationListener.stop();
		}
	}

	private boolean isServiceRunning() {
		return ((WiatrackApplication)context.getApplicationContext()).isServiceRunning();
	}
}
