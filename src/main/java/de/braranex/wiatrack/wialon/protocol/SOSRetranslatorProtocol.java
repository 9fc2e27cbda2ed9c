/*
 * Builds alarm messages carrying the device's latest position for a Wialon retranslator link. The
 * constructor reads the unit id from default preferences. It subscribes this object to location
 * updates from GPS, from network, or from a provider picked by criteria, and starts a
 * CommunicationRunnable thread that is handed this protocol. Location callbacks overwrite
 * recentLocation; getMessageToSend reads it, falling back to the provider's last known fix and
 * then to a 0,0 position, and returns the encoded bytes. Registered listeners get an event on
 * initialization and for each outgoing message, and shutdown unsubscribes from updates and flags
 * the runnable to stop.
 */
package de.braranex.wiatrack.wialon.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.CommunicationRunnable;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.util.StringUtil;
import de.braranex.wiatrack.util.location.RecentLocationFetcher;
import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.model.WialonRetranslatorMessage;

import java.util.ArrayList;
import java.util.List;

public class SOSRetranslatorProtocol implements Protocol, LocationListener {
	
	  public static final double DEFAULT_LATITUDE = 0.0;
	  public static final double DEFAULT_LONGITUDE = 0.0;
	
	
	  WiatrackApplication app;
	  private String unitID;
	  
	  
	  private boolean initialized = false;

	  
	  /**
	   * Written by onLocationChanged on the location callback thread and read by getMessageToSend,
	   * which only replaces it while it is null, so later messages repeat the last fix until a new
	   * one arrives.
	   */
	  private Location recentLocation;
	
	  private List<ProtocolEventListener> protocolEventListeners = new ArrayList<ProtocolEventListener>();
	  
	
	  private LocationManager locationManager;
	  
	  public SOSRetranslatorProtocol(WiatrackApplication app) {
		  this.app = app;
		  //Use this to get location of the android
		  locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		  // Runs before init starts the communication thread, so unitID is set before any message
		  // can be built.
		  initPreferences();
		  
	      //Registers gps and network; the last enabled one becomes the provider, otherwise best criteria
		  if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
		      //requests GPS, no time limit, no distance limit  
		      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
		    		  0, 
		    		  0, this);
		      bestProvider = LocationManager.GPS_PROVIDER;
		  }
		  if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
		      //requests network, no time limit, no distance limit  
		      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
		    		  0, 
		    		  0, this);
		      // Both blocks may run: when GPS and network are both enabled, updates from both
		      // reach onLocationChanged, but this later assignment makes network the provider used
		      // for the last-known fallback.
		      bestProvider = LocationManager.NETWORK_PROVIDER;
		  }
		  //if other providers are not enabled, try to find the best one
		  if (bestProvider == null) {
			  Criteria criteria = new Criteria();
			  // With neither provider enabled, getBestProvider with an empty Criteria and
			  // enabledOnly false picks among all providers, enabled or not; this local shadows
			  // the field and is copied into it on the next line.
			  String bestProvider = locationManager.getBestProvider(criteria, false);
			  this.bestProvider = bestProvider;
			  //request locations
			  locationManager.requestLocationUpdates(bestProvider,
					  0,
					  0,
					  this);
		  }		  
		  
		  
		  init();
	}
	  
	  private CommunicationRunnable communicationRunnable = null;
	    
	  private void init() 
	  {
		//Starting communication runnable
		communicationRunnable = new CommunicationRunnable(app, this);
		// The runnable receives this protocol and runs on its own thread; shutdown ends it through
		// setStopFlag rather than joining it.
		new Thread(communicationRunnable).start();
		
	  }
	  
	  private String bestProvider;
	  private void initPreferences(){
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());

		    // An unset id yields the empty string, which is then sent as the message identifier.
		    unitID = prefs.getString("Id", "");
		  
	  }
	  
	@Override
	public byte[] getMessageToSend() {
		  //Did not get any location from the listener
		  
		   //Try last known position
		   if (this.recentLocation == null) {
			   // Used only until a callback has delivered a fix; bestProvider is the provider
			   // chosen in the constructor.
			   this.recentLocation = this.locationManager.getLastKnownLocation(this.bestProvider);
		   }
		   
		   //prevent null locations. put some 
		   if (this.recentLocation == null) {
			   // Placeholder fix at latitude and longitude 0.0, so an alarm is still built when no
			   // position is known at all.
			   this.recentLocation = new Location(LocationManager.GPS_PROVIDER);
			   this.recentLocation.setLatitude(DEFAULT_LATITUDE);
			   this.recentLocation.setLongitude(DEFAULT_LONGITUDE);
		   }
		   
		   WialonRetranslatorMessage message = new WialonRetranslatorMessage();
		   
    	   message.setIdentifier(unitID);
    	   WiaTrackerLocation wiaTrackerLocation = new WiaTrackerLocation(this.recentLocation, RecentLocationFetcher.fetchNumberOfSatellites(this.recentLocation)); 
    	   message.addLocation(wiaTrackerLocation  );
    	   
    	   // setting the alarm flag
    	   message.setAlarm(true);
    	   
    	   // Listeners get the message text before it is encoded to bytes.
    	   ProtocolEvent event = new ProtocolEvent(ProtocolEvent.TYPE_OUTGOING_MESSAGE, message.toString());
    	   notifyListeners(event);
    	   
	 	   //Convert to bytes
	 	   byte[] sentMessageBytes = message.getBytes();
		   
		   // The hex form goes only to the application log; the raw bytes are returned for the
		   // caller to send.
		   String sentMessageString = StringUtil.getHexString(sentMessageBytes);
	       app.writeToLog( "Sending (hex)=\""+sentMessageString+"\"");	 
	 	   
		   return sentMessageBytes;
	}

	@Override
	public void onLocationChanged(Location location) {
	       //location recieved
	       this.recentLocation= location;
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
	public void parseAnswer(byte[] readMessage) {
		
	}
	
	@Override
	public boolean isReadyForMessaging() {
		return false;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}


	@Override
	public void initialize() {
		// Only sets the flag and fires TYPE_INITIALIZED with no payload; nothing else is prepared
		// here.
		initialized = true;
		
	  ProtocolEvent event = new ProtocolEvent(ProtocolEvent.TYPE_INITIALIZED, null);
	    notifyListeners(event);
		
	}
	
	@Override
	public void shutdown() {
		// Location callbacks stop first, then the runnable is asked to end on its own thread.
		locationManager.removeUpdates(this);
		communicationRunnable.setStopFlag(true);
		
	}

	@Override
	public void handleMessageSent() {
		
	}
	
	@Override
	public boolean needsReply() {
		// this protocol does not read messages
		return false;
	}
	
	@Override
	public void addProtocolEventListener(ProtocolEventListener listener) {
		protocolEventListeners.add(listener);
		
	}



	@Override
	public void removeProtocolEventListener(ProtocolEventListener listener) {
		protocolEventListeners.remove(listener);
		
	}
	
	
	/**
	 * Listeners run synchronously on the caller's thread, so a slow listener delays message
	 * building; null entries are skipped.
	 */
	public void notifyListeners(ProtocolEvent event) {
	  for (ProtocolEventListener listener: protocolEventListeners) {
	        if(listener != null) {
	          listener.update(event);
	        }
	      }
	    }

	@Override
	public void handleCommunicationError() {
		
	}

	@Override
	public byte[] getDummyCelloMessage() {
		// An empty array rather than null.
		return new byte[0];
	}

	@Override
	public void saveLocation(WiaTrackerLocation recentLocation) {
		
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
	public void setHaveNewTextMessageToSend(boolean haveNewTextMessageToSend) {
		
	}

	@Override
	public boolean canReceiveMessagesFromServer() {
		return false;
	}

	@Override
	public boolean canSendMultipleLocations() {
		return false;
	}

	@Override
	public boolean isSocketTimeout() {
		return false;
	}

}
