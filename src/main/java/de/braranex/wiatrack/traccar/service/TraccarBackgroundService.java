/*
 * Extends the shared tracking service with a protocol chosen from the "Protocol" setting,
 * notifications for incoming text messages, optional OBD readings merged into each filtered
 * location, and a keep-alive timer. onCreate takes a partial wake lock and starts a heartbeat that
 * reposts itself on a Handler. It also starts OBD when "UseOBD" is set and registers the control
 * and network receivers, and onDestroy undoes these steps. Preference changes restart or stop the
 * OBD helper.
 */
package de.braranex.wiatrack.traccar.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import com.github.pires.obd.enums.ObdProtocols;

import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.obd.OBDConfiguration;
import de.braranex.wiatrack.obd.OBDHelper;
import de.braranex.wiatrack.obd.command.OBDCommandList;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.traccar.R;
import de.braranex.wiatrack.traccar.WiatrackApplication;
import de.braranex.wiatrack.traccar.protocol.dost.DOSTProtocol;
import de.braranex.wiatrack.traccar.protocol.osmand.OSMAndProtocol;
import de.braranex.wiatrack.traccar.protocol.traccar.TraccarProtocol;
import de.braranex.wiatrack.traccar.receiver.NetworkReceiver;
import de.braranex.wiatrack.traccar.receiver.TraccarBroadcastReceiver;
import de.braranex.wiatrack.util.WiatrackLog;

import java.util.Hashtable;

public class TraccarBackgroundService extends BackgroundService {

	/**
	 * These values go under the OPEN_FRAGMENT extra to tell the messages activity which screen to
	 * show; message notifications send FRAGMENT_MESSAGELIST.
	 */
	public static int FRAGMENT_TRACKING =0, FRAGMENT_MESSAGELIST=1;
	public static String OPEN_FRAGMENT = "de.braranex.wiatrack.pro.OpenFragment";
	private TraccarBroadcastReceiver mBroadcastReceiver = new TraccarBroadcastReceiver();
	private NetworkReceiver networkReceiver = new NetworkReceiver();

	private OBDHelper mOBDHelper = null;
	private OBDConfiguration mOBDConfig = null;

	/**
	 * The heartbeat uses these: handler schedules the runnable, wakeupIntent is what it fires in
	 * idle mode, and wakeLock is held from onCreate until onDestroy.
	 */
	private Handler handler;
	private PendingIntent wakeupIntent;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

    @SuppressLint("InvalidWakeLockTag")
	@Override
    public void onCreate() {
        super.onCreate();

		boolean useOBD = this.app.getPreferences().getBoolean("UseOBD",false);

		{
			// handler must be assigned before heartbeat.run, because the runnable reposts itself
			// only while handler is non-null. The heartbeat field is already set here, since field
			// initialisers run before onCreate.
			handler = new Handler();
			wakeupIntent = PendingIntent.getBroadcast(getBaseContext(), 0, new Intent("com.android.internal.location.ALARM_WAKEUP"), 0);

			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "t4t:TraccarBackgroundService");

			// A partial wake lock keeps the CPU running with the screen off; it is taken without a
			// timeout and released only in onDestroy.
			wakeLock.acquire();
			
			// The first run happens now, synchronously, and each run posts the next one 5 * 60 *
			// 1000 = 300000 ms later.
			heartbeat.run();
		}

		if (useOBD)
			startOBD();
		registerBroadcastReceiver();
		registerNetworkReceiver();

    }

	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("intent.action.START_SERVICE");
		filter.addAction("intent.action.STOP_SERVICE");
		// With a data scheme in the filter, only START_SERVICE or STOP_SERVICE intents whose data
		// URI uses this scheme reach the receiver.
		filter.addDataScheme("de.braranex.wiatrack.traccar");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private void registerNetworkReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("android.net.wifi.STATE_CHANGE");
		registerReceiver(networkReceiver, filter);
	}

	private void unregisterNetworkReceiver() {
		unregisterReceiver(networkReceiver);
	}

	/**
	 * A running helper is stopped first. When no Bluetooth device address is stored, a toast is
	 * shown instead and no helper is created.
	 */
	private void startOBD() {
		{
			// This runs again on every preference change, so the previous helper's communication
			// is ended before a new helper is created.
			stopOBD();
			mOBDConfig = fetchOBDConfiguration();
			if (mOBDConfig != null) {
				mOBDHelper = new OBDHelper(this.app, mOBDConfig);
				mOBDHelper.startOBDCommunication();
			}
			else
				Toast.makeText(getApplicationContext(), "OBD device configuration problem.", Toast.LENGTH_LONG).show();
		}
	}

	private void stopOBD()
	{
		if (mOBDHelper != null)
			mOBDHelper.stopOBDCommunication();
	}

	private OBDConfiguration fetchOBDConfiguration(){

		OBDConfiguration configuration = null;
		SharedPreferences prefs = this.app.getPreferences();
		// Without a stored Bluetooth address there is nothing to connect to, so null is returned
		// and startOBD shows a toast.
		String deviceAddress = prefs.getString("bluetooth_list_preference", null);
		if (deviceAddress != null) {
			configuration = new OBDConfiguration();
			configuration.setOBDDeviceAddress(deviceAddress);

			// valueOf needs an exact enum constant name: a missing setting falls back to AUTO, and
			// an unknown stored name throws IllegalArgumentException.
			configuration.setOBDProtocol(ObdProtocols.valueOf(this.app.getPreferences().getString("obd_protocols_preference", ObdProtocols.AUTO.toString())));
			String updatePeriodStr = this.app.getPreferences().getString("obd_update_period_preference", "0");
			// An emptied text setting is read as 0, so "" gives an update period of 0; other
			// non-numeric text makes parseInt throw NumberFormatException.
			if ("".equals(updatePeriodStr)) updatePeriodStr="0";
			configuration.setUpdatePeriod(Integer.parseInt(updatePeriodStr));
			configuration.setCommandList(OBDCommandList.getCommands(this.app.getPreferences()));
		}
		return configuration;
	}

	@Override
	protected PendingIntent makeTrackingActivityPendingIntent(){
		return  PendingIntent.getActivity(this, 0,new Intent(this, ((WiatrackApplication)getApplication()).getTrackingActivityClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	protected PendingIntent makeMessagesActivityPendingIntent(){
		WiatrackApplication app = (WiatrackApplication)getApplication();
		Intent messageIntent = new Intent(this, app.getMessagesActivityClass());
        // open the message list and bring the activity to the front
		messageIntent.putExtra(OPEN_FRAGMENT, FRAGMENT_MESSAGELIST);
		// Together these flags reuse an existing instance on top of the stack and clear activities
		// above it, rather than starting another one.
		messageIntent.addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP
				|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(this, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public Protocol getDefaultProtocol() {

		WiatrackApplication app = (WiatrackApplication)getApplication();
		// Names are compared case-sensitively: "OSMAnd" and "DOST" select those protocols, and
		// anything else, including a missing setting, yields TraccarProtocol.
		String protocolName = settings.getString("Protocol", "Traccar");

		if ("OSMAnd".equals(protocolName))
           return new OSMAndProtocol(app);
		else if ("DOST".equals(protocolName))
			return new DOSTProtocol(app);
		else
		   return new TraccarProtocol(app);
	}

	@Override
	public void update(ProtocolEvent evt) {
		// Only incoming text messages lead to a notification; other event types are ignored here.
		if(evt.getType()==ProtocolEvent.TYPE_INCOMING_TEXTMESSAGE){
			showMessageNotification(R.string.new_message_notification);
		}

	}
	
	public OBDHelper getOBDHelper(){
		return mOBDHelper;
	}
	
	
	private void showMessageNotification(int resID){
		boolean playSound;

		CharSequence text = getText(resID);
		// The resource ID doubles as the notification ID, so a second message replaces the earlier
		// notification instead of adding another.
		Notification notification = new Notification(R.drawable.notify_message, text, System.currentTimeMillis());
		playSound = settings.getBoolean("PlaySoundOnMessageReceive", true);
		if(playSound){
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		notification.contentIntent = makeMessagesActivityPendingIntent();
		notificationMgr.notify(resID, notification);
	}


	public OBDConfiguration getOBDConfig(){
		return mOBDConfig;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
		// Any preference key reaches this method, not only "UseOBD", so while OBD is enabled every
		// settings change restarts the helper with a newly read configuration.
		super.onSharedPreferenceChanged(sharedPreferences, key);
		boolean useOBD = this.app.getPreferences().getBoolean("UseOBD",false);
		if (useOBD)
			startOBD();
		else
			stopOBD();
	}

	@Override
	public void onLocationFiltered(WiaTrackerLocation loc){
		if (mOBDHelper != null) {
			Hashtable<String,LocationParameter> lastOBDVals = mOBDHelper.getLastOBDValues();
			// OBD values are attached before the location is handed to the parent, so later
			// listeners and the protocol see them.
			if (lastOBDVals != null && lastOBDVals.size() > 0) {
				if (this.app.isShowAds()) {

					// Hashtable enumeration order is unspecified, so which single parameter is
					// attached while ads show is not fixed.
					LocationParameter param = lastOBDVals.elements().nextElement(); //add only one parameter while ads are shown
					WiatrackLog.logD("Add OBD parameter: " + param.toString());
					loc.addParameter(param);
				}else
					loc.addAllParameters(lastOBDVals);
			}
		}
		super.onLocationFiltered(loc);
	}


	@Override
    public void onDestroy() {
        super.onDestroy();
		unregisterNetworkReceiver();

		unregisterReceiver(mBroadcastReceiver);
		stopOBD();

		if (handler != null)
			handler.removeCallbacks(heartbeat);

		wakeLock.release();
    }

	private final Runnable heartbeat = new Runnable() {
		@Override
		public void run() {
			try {
				// isDeviceIdleMode exists from API 23; on older versions a run only reschedules
				// itself.
				if (Build.VERSION.SDK_INT >= 23 ) {
					WiatrackLog.logI("Heartbeat...");
					// The wake-up broadcast is sent only in Doze idle mode; otherwise the power
					// state is just logged.
					if (powerManager!=null && powerManager.isDeviceIdleMode()) {
						WiatrackLog.logI("Heartbeat: Poking location service");
						try {
							wakeupIntent.send();
						} catch (SecurityException | PendingIntent.CanceledException e) {
							WiatrackLog.logE("Heartbeat location manager keep-alive failed." + e.getMessage());
						}
					}else {
						WiatrackLog.logI("Heartbeat: powerManager==null = " + (powerManager==null));
						if (powerManager!= null)
							WiatrackLog.logI("Heartbeat: powerManager.isDeviceIdleMode() = " + powerManager.isDeviceIdleMode());
					}
				}
			}finally {
				// Rescheduling sits in finally, so an exception in the check above does not end
				// the five-minute chain.
				if (handler!= null) {
					handler.postDelayed(this, 5 * 60 * 1000);
					WiatrackLog.logI("Heartbeat: handler.postDelayed(this, " + (5*60*1000) + ")");
				}
			}
		}
	};
}
