/*
 * Sends SOS data blocks over the Wialon IPS protocol: it logs in first, then reports a location
 * with one configured SOS parameter attached. From construction until shutdown, it receives
 * updates from the enabled location providers and keeps the newest fix. When there is no fix, it
 * falls back to the provider's last known location, then to a location saved in a file, and
 * finally to a zero latitude and longitude flagged as a default. Text messaging is switched off,
 * and saveLocation and setHaveNewTextMessageToSend do nothing.
 */
package de.braranex.wiatrack.wialon.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.util.StringUtil;
import de.braranex.wiatrack.util.location.RecentLocationFetcher;
import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.model.WialonIPSMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class SOSProtocol extends WialonIPSProtocol implements LocationListener {

	/**
	 * Used only when no other location source succeeds; the resulting location is marked as a
	 * default.
	 */
	public static final double DEFAULT_LONGITUDE = 0f;
	public static final double DEFAULT_LATITUDE = 0f;
	private LocationManager locationManager;
	private String bestProvider;
	private Location recentLocation;
	/**
	 * Defaults for the SOS parameter; initPreferences replaces them from stored settings.
	 */
	private String sosParameterName = "SOS";
	private int sosParameterType = 1;
	private String sosParameterValue = "1";
	private boolean bUseSavedLastKnownLocation = false;

	public SOSProtocol(WiatrackApplication application) {
		super(application);
		initPreferences();
		locationManager = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		// GPS and network are both registered when enabled. Network is checked second, so
		// bestProvider ends as network when both are on. A minimum time and distance of 0 delivers
		// every update.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			bestProvider = LocationManager.GPS_PROVIDER;
		}
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			bestProvider = LocationManager.NETWORK_PROVIDER;
		}
		if (bestProvider == null)
			locationManager.requestLocationUpdates(bestProvider=locationManager.getBestProvider(new Criteria(), false), 0, 0, this);
	}

	private void initPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app);
		sosParameterName = sharedPreferences.getString("SOSParameterName", "SOS");
		// A non-numeric stored type makes parseInt throw, so construction fails.
		sosParameterType = Integer.parseInt(sharedPreferences.getString("SOSParameterType", "1"));
		sosParameterValue = sharedPreferences.getString("SOSParameterValue", "1");
		
		bUseSavedLastKnownLocation = sharedPreferences.getBoolean("UseSavedLastKnownPositon", app.getDefaultUseSavedLastKnownPosition());
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each new fix replaces the previous one and is read by getMessageToSend.
		recentLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public boolean isReadyForMessaging() {
		return false;
	}

	@Override
	public boolean supportsTextMessages() {
		return false;
	}

	@Override
	public boolean isHaveNewTextMessageToSend() {
		return false;
	}

	@Override
	public void saveLocation(WiaTrackerLocation recentLocation) {
	}

	@Override
	public void setHaveNewTextMessageToSend(
			boolean haveNewMessageToSend) {
	}

	@Override
	public byte[] getMessageToSend() {
    	String msgToSendStr = null;

		// The login message is sent until logged in. While its reply is still awaited, neither
		// branch runs, so null is returned. Data goes out only after login and outside that wait.
		if (loggedIn == false && MSG_LOGIN_RE.equals(waitingForDataReply) == false) {
			msgToSendStr = getLoginMessage();
			pendingMessage = MSG_LOGIN;
		} else if (MSG_LOGIN_RE.equals(waitingForDataReply) == false)
		{
			// Fallback order: newest update, then the provider's last known location, then the
			// saved file if the setting allows it.
			if (recentLocation == null)
				recentLocation = locationManager.getLastKnownLocation(bestProvider);
			if (recentLocation == null && bUseSavedLastKnownLocation)
			{
				// The reader, and with it the file, is closed whether or not reading succeeds.
				try (BufferedReader input = new BufferedReader( new InputStreamReader( openHelperInput(LASTKNOWNLOCATION_FILE_NAME) ) )) {
					String line = input.readLine();
					recentLocation = WiaTrackerLocation.parse(line);
					// The saved location is stamped with the current time before it is sent.
					recentLocation.setTime(System.currentTimeMillis());
					app.writeToLog("Using saved last known location: " + recentLocation.toString());
				} catch (IOException e) {
					app.writeToLog("Can't fetch last known location from file: " + e.getMessage());
				}
			}
			boolean bDefaultLocation = false;
			if (recentLocation == null)
			{
				recentLocation = new Location(LocationManager.GPS_PROVIDER);
				recentLocation.setLatitude(DEFAULT_LATITUDE);
				recentLocation.setLongitude(DEFAULT_LONGITUDE);
				bDefaultLocation = true;
			}
			
			Hashtable<String, LocationParameter> locationParameters = new Hashtable<String,LocationParameter>();
			// The table holds exactly one parameter, keyed by its configured name.
			locationParameters.put(sosParameterName, new LocationParameter(sosParameterName, sosParameterType, sosParameterValue));
			WiaTrackerLocation location = new WiaTrackerLocation(recentLocation, RecentLocationFetcher.fetchNumberOfSatellites(recentLocation), locationParameters);
	 		location.setDefaultLocation(bDefaultLocation);
	 		msgToSendStr = WialonIPSMessage.getDataBlockForLocation(location);
		}

		// Null means the login reply is still awaited.
		if (msgToSendStr == null) {
			app.writeToLog("Nothing to send.");
			return null;
		} else {
			app.writeToLog("Sending SOS: " + msgToSendStr);
			notifyListeners(new ProtocolEvent(ProtocolEvent.TYPE_OUTGOING_MESSAGE, msgToSendStr));
			byte[] msgToSend = msgToSendStr.getBytes();
			String hexStr = StringUtil.getHexString(msgToSend);
			app.writeToLog("Sending (hex)=\"" + hexStr + "\"");
			return msgToSend;
		}
	}
	
	private FileInputStream openHelperInput(String name) throws FileNotFoundException {
		// The directory sits under external storage and is created if missing, so a
		// FileNotFoundException then points at the file itself.
		String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + app.getServiceFilesDirectory();
		File helpersDir = new File(dirName);
		if (helpersDir.exists() == false || helpersDir.isDirectory() == false)
			helpersDir.mkdirs();
		return new FileInputStream(new File(dirName+"/"+name));
	}
	
	@Override
	public void handleMessageSent() {
		// Clears the pending message once the send has completed.
		pendingMessage = null;
	}

	@Override
	public void addProtocolEventListener(ProtocolEventListener protocolEventListener) {
	}
	
	@Override
	public void shutdown()
	{
		// Location updates are removed before the parent's own shutdown runs.
		locationManager.removeUpdates(this);
		super.shutdown();
	}

}
