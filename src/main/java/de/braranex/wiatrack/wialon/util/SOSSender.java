package de.braranex.wiatrack.wialon.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.protocol.SOSProtocol;
import de.braranex.wiatrack.wialon.protocol.SOSRetranslatorProtocol;

/**
 * Sends SOS messages through the SOS protocol that the "Protocol" setting implies, from
 * startSending until stopSending.
 */
public class SOSSender {

	private WiatrackApplication mApp;
	private Protocol mProtocol = null;

	public SOSSender(WiatrackApplication app) {
		mApp = app;
	}

	/**
	 * Must run on a thread with a looper, as the SOS protocols request location updates. Each
	 * protocol starts its own communication thread when it is built.
	 */
	public synchronized void startSending() {
		if (mProtocol != null) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());
		// "1" is the retranslator protocol, as in BackgroundService; anything else is Wialon IPS.
		if ("1".equals(prefs.getString("Protocol", "1"))) {
			mProtocol = new SOSRetranslatorProtocol(mApp);
		} else {
			mProtocol = new SOSProtocol(mApp);
		}
		mApp.writeToLog("SOS sending started with " + mProtocol.getClass().getSimpleName());
	}

	public synchronized void stopSending() {
		if (mProtocol == null) {
			return;
		}
		mProtocol.shutdown();
		mProtocol = null;
		mApp.writeToLog("SOS sending stopped.");
	}
}
