/*
 * Turns accelerometer readings into moving and stationary states that resume or pause the location
 * providers of a WiatrackLocationListener. start resets state and registers for readings; stop
 * unregisters. A reading at or above the threshold resumes paused providers at once. Providers
 * pause only after more than gap seconds without such a reading, and only once a location has been
 * saved.
 */
package de.braranex.wiatrack.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public class AccelerometerListener implements SensorEventListener {

	public static final int DEFAULT_GAP = 30;
	public static final float DEFAULT_THRESHOLD = 1.20f;
	
	private int mGap = DEFAULT_GAP;
	private float mThreshold = DEFAULT_THRESHOLD;
	
	SensorManager mSensorManager;
	WiatrackLocationListener mLocationListener;

	enum AccelerometerStatus {MOVING, STATIONARY};	
	long mLastShakeTimestamp;
	AccelerometerStatus mLastStatus;
	
	/**
	 * The SensorManager comes from the listener's app, so that must be set before construction.
	 */
	public AccelerometerListener(WiatrackLocationListener listener, float threshold, int gap) {
		mLocationListener = listener;
		mGap = gap;
		mThreshold = threshold;
		mSensorManager = (SensorManager)listener.app.getSystemService(Context.SENSOR_SERVICE);
	}
	
	public void start(Context context) {
		mLocationListener.app.writeToLog("[Accelerometer] Starting accelerometer listener");
		
		// -1 and null mark no shake and no status yet, so the first reading always counts as a
		// status change.
		mLastShakeTimestamp = -1;
		mLastStatus = null;
		
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, accelerometer , SensorManager.SENSOR_DELAY_NORMAL);
		
		mLocationListener.app.writeToLog("[Accelerometer] Accelerometer listener started");
	}
	
	public void stop() {
		mSensorManager.unregisterListener(this);
		
		mLocationListener.app.writeToLog("[Accelerometer] Accelerometer listener stopped");
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;

		float x = values[0];
		float y = values[1];
		float z = values[2];
		// squared acceleration in units of g squared
		float gForceSquared = (x*x + y*y + z*z) / 96.17039f;
		long now = SystemClock.elapsedRealtime();
		
		AccelerometerStatus newStatus = AccelerometerStatus.STATIONARY;
		boolean hasPreviousLocation = mLocationListener.getPreviousSavedLocation() != null;
		
		// A device at rest reads about 1 g, so gForceSquared near 1.0 stays below the default
		// 1.20.
		if(gForceSquared >= mThreshold){
			newStatus = AccelerometerStatus.MOVING;
			mLastShakeTimestamp = now;
		}
		
		if(mLastStatus != newStatus){
			
			if(newStatus == AccelerometerStatus.MOVING){
				if(mLocationListener.isPaused()){
					mLocationListener.resumeLocationProviders();
					mLocationListener.app.writeToLog("[Accelerometer] Change status to \"moving\"");
				}
				mLastShakeTimestamp = now;
				mLastStatus = newStatus;
				mLocationListener.app.writeToLog("[Accelerometer] (MOVING) mLastShakeTimestamp = " + mLastShakeTimestamp);
			}else{
				// With the default gap of 30, gapMillis is 30,000: a last shake at 10,000 ms and a
				// reading at 40,001 ms give 30,001, which pauses. Until then mLastStatus keeps its
				// old value, so each quiet reading repeats this check.
				long gapMillis = mGap * 1000;
				if((hasPreviousLocation) && ((now-mLastShakeTimestamp) > gapMillis)){
					
					mLocationListener.app.writeToLog("[Accelerometer] (STATIONARY) now="+now+" / mLastShakeTimestamp = "+mLastShakeTimestamp);
					mLastShakeTimestamp = 0;
					if(!mLocationListener.isPaused()){
						mLocationListener.pauseLocationProviders();
						mLocationListener.app.writeToLog("[Accelerometer] Change status to \"stationary\"");
					}
					mLastStatus = newStatus;
				}
			}
		}
	}

	public int getGap() {
		return mGap;
	}

	/**
	 * A new gap or threshold applies from the next reading.
	 */
	public void setGap(int gap) {
		this.mGap = gap;
	}

	public float getThreshold() {
		return mThreshold;
	}

	public void setThreshold(float threshold) {
		this.mThreshold = threshold;
	}
}
