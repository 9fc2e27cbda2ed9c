package de.braranex.wiatrack.traccar.protocol.osmand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.CommunicationRunnable;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.traccar.protocol.traccar.TraccarProtocol;
import de.braranex.wiatrack.util.GPRMCUtil;
import de.braranex.wiatrack.util.WiatrackLog;
import de.braranex.wiatrack.wialon.WiatrackApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * OsmAnd protocol: each unsent location goes as one HTTP GET request over the connection of a
 * {@link CommunicationRunnable}. A location is marked sent only when the server answers HTTP 200.
 */
public class OSMAndProtocol implements Protocol {

    private static final String TAG = "Wiatrack";
    public static final String HELPER_FILE_NAME = "trace.txt";

    /**
     * Value of mSendingLocationId while no request waits for the server's reply.
     */
    private static final long ID_NOTHING = -2;

    private List<ProtocolEventListener> protocolEventListener = new ArrayList<ProtocolEventListener>();

    private boolean mInitialized = false;
    WiatrackApplication mApp = null;

    private boolean useDBForLocations = true;

    /**
     * Time of the location in flight, used as its key for markLocationAsSent; ID_NOTHING when none.
     */
    private long mSendingLocationId = ID_NOTHING;

    String mUnitID = null;

    /**
     * Value of the Host header, "server:port".
     */
    private String mHost = null;

    /**
     * Set when the server announced that it closes the connection, so the next pass reconnects.
     */
    private boolean mReconnect = false;

    private int mBatteryLevel = -1;

    private CommunicationRunnable communicationRunnable = null;

    FileOutputStream fos;

    public OSMAndProtocol(WiatrackApplication app) {
        mApp = app;
        init();
    }

    private void init() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());

        mUnitID = prefs.getString("Id", "");
        // An empty id is replaced by a default one and saved, so later starts use the same id.
        if ("".equals(mUnitID)) {
            mUnitID = SettingsActivity.getDefaultID(mApp);
            SettingsActivity.saveStringSetting(prefs, "Id", mUnitID);
        }
        // CommunicationRunnable connects to the same Server and Port.
        mHost = prefs.getString("Server", mApp.getDefaultServer()) + ":" + prefs.getString("Port", "" + mApp.getDefaultPort());

        try {
            fos = openHelperFile();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        deleteOldSentLocations();

        if (mApp.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) == null) {
            mApp.writeToLog("mBatInfoReceiver not registered.");
        }
        else {
            mApp.writeToLog("mBatInfoReceiver registered successfully.");
        }

        communicationRunnable = new CommunicationRunnable(mApp, this);
        new Thread(communicationRunnable).start();
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    @Override
    public void initialize() {
        // Called for each new connection.
        mReconnect = false;
        mInitialized = true;
    }

    @Override
    public boolean isSocketTimeout() {
        // Reported once, so CommunicationRunnable closes the connection and opens a new one.
        if (mReconnect) {
            mReconnect = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean needsReply() {
        // Every request is answered with an HTTP status.
        return true;
    }

    @Override
    public boolean isReadyForMessaging() {
        return true;
    }

    @Override
    public byte[] getMessageToSend() {
        WiaTrackerLocation loc = mApp.getDbHelper().getFirstUnsentLocation();
        if (loc == null) {
            return null; // no more messages to send.
        }
        // The same location is returned again until a 200 reply marks it as sent.
        mSendingLocationId = loc.getTime();
        String request = getRequest(loc);
        notifyListener(new ProtocolEvent(ProtocolEvent.TYPE_OUTGOING_MESSAGE, request));
        mApp.writeToLog("Sending: " + request);
        return request.getBytes(Charset.forName("US-ASCII"));
    }

    /**
     * @return the HTTP request for the location, with its parameters as query parameters.
     */
    private String getRequest(WiaTrackerLocation l) {
        StringBuilder sb = new StringBuilder("GET /?id=");
        sb.append(encode(mUnitID));
        sb.append("&timestamp=").append(l.getTime() / 1000);
        sb.append("&lat=").append(l.getLatitude());
        sb.append("&lon=").append(l.getLongitude());
        sb.append("&speed=").append(GPRMCUtil.convertMetersPerSecondToKnots(l.getSpeed()));
        sb.append("&bearing=").append(l.getBearing());
        sb.append("&altitude=").append(l.getAltitude());
        Hashtable<String, LocationParameter> params = l.getParameters();
        if (params != null) {
            for (LocationParameter p : params.values()) {
                String value = p.getValue() == null ? "" : p.getValue();
                if (TraccarProtocol.PARAMNAME_BATTERY.equals(p.getName())) {
                    // An unknown battery level is left out rather than sent empty.
                    if (value.length() > 0) {
                        sb.append("&batt=").append(encode(value));
                    }
                }
                else {
                    sb.append('&').append(encode(p.getName())).append('=').append(encode(value));
                }
            }
        }
        sb.append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(mHost).append("\r\n");
        sb.append("Connection: keep-alive\r\n");
        sb.append("\r\n");
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void parseAnswer(byte[] answer) {
        String reply = new String(answer, Charset.forName("US-ASCII"));
        int start = reply.indexOf("HTTP/");
        if (start < 0) {
            mApp.writeToLog("No HTTP status line in server reply.");
            return;
        }
        int end = reply.indexOf("\r\n", start);
        String statusLine = end < 0 ? reply.substring(start) : reply.substring(start, end);
        String[] parts = statusLine.split(" ");
        int status = -1;
        if (parts.length > 1) {
            try {
                status = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                status = -1;
            }
        }

        String lower = reply.toLowerCase(Locale.US);
        if (lower.contains("connection: close") || (statusLine.startsWith("HTTP/1.0") && !lower.contains("connection: keep-alive"))) {
            mReconnect = true;
        }

        if (status == 200) {
            if (mSendingLocationId != ID_NOTHING) {
                mApp.getDbHelper().markLocationAsSent(mSendingLocationId);
                mApp.setPositionSentAt(System.currentTimeMillis());
            }
        }
        else {
            // The location stays unsent and is sent again.
            mApp.writeToLog("Server did not accept the location: " + statusLine);
        }
        mSendingLocationId = ID_NOTHING;
    }

    @Override
    public boolean isHaveNewTextMessageToSend() {
        return false;
    }

    @Override
    public void setHaveNewTextMessageToSend(boolean haveNewTextMessageToSend) {
        // OsmAnd does not support text messages
    }

    @Override
    public boolean supportsTextMessages() {
        return false;
    }

    @Override
    public boolean canSendMultipleLocations() {
        return false;
    }

    @Override
    public boolean canReceiveMessagesFromServer() {
        // The HTTP replies must be read.
        return true;
    }

    @Override
    public void handleMessageSent() {
        // Written is not accepted: the location is marked sent in parseAnswer.
    }

    @Override
    public void handleCommunicationError() {
        // The pending location stays unsent in the database and is sent again.
        mSendingLocationId = ID_NOTHING;
    }

    @Override
    public byte[] getDummyCelloMessage() {
        return null;
    }

    @Override
    public void saveLocation(WiaTrackerLocation l) {
        try {
            String bat = "";
            if (mBatteryLevel > 0) {
                bat = "" + mBatteryLevel;
            }
            l.addParameter(new LocationParameter(TraccarProtocol.PARAMNAME_BATTERY, LocationParameter.TYPE_DOUBLE, bat));

            mApp.writeToLog("saveLocation =" + l.toLogString());

            if (useDBForLocations) {
                mApp.getDbHelper().insertLocation(l);
            }

            writeToHelperFile(l);

            mApp.writeToLog("saved location = " + l.toLogString());

        } catch (IOException e) {
            String eStr = "IOException during writing to helper file :" + e.getMessage();
            Log.e(TAG, eStr, e);
            mApp.writeToLog(eStr);
        }
    }

    void writeToHelperFile(WiaTrackerLocation l) throws IOException {
        if (fos == null) {
            fos = openHelperFile();
        }
        fos.write(l.toString().getBytes());
        fos.flush();
    }

    private FileOutputStream openHelperFile() throws FileNotFoundException {
        File externalFilesDir = WiatrackApplication.getWiatrack().getExternalFilesDir(null);
        if (externalFilesDir == null) {
            String err_msg = "externalFilesDir==null can not openHelperFile() in OSMAndProtocol";
            WiatrackLog.writeToLog(err_msg);
            throw new FileNotFoundException(err_msg);
        }
        String fileDir = externalFilesDir.getAbsolutePath() + "/" + mApp.getServiceFilesDirectory();

        File fileDirFile = new File(fileDir);
        if (!fileDirFile.exists() || !fileDirFile.isDirectory()) {
            fileDirFile.mkdirs();
        }
        return new FileOutputStream(new File(fileDir + "/" + HELPER_FILE_NAME), false);
    }

    /**
     * Deletes the locations sent in earlier runs.
     */
    private void deleteOldSentLocations() {
        if (useDBForLocations) {
            int result = mApp.getDbHelper().deleteAllSentLocations();
            mApp.writeToLog("Deleted " + result + " sent locations from DB.");
        }
    }

    @Override
    public void addProtocolEventListener(ProtocolEventListener listener) {
        protocolEventListener.add(listener);
    }

    @Override
    public void removeProtocolEventListener(ProtocolEventListener listener) {
        protocolEventListener.remove(listener);
    }

    private void notifyListener(ProtocolEvent event) {
        for (ProtocolEventListener listener : protocolEventListener) {
            if (listener != null) {
                listener.update(event);
            }
        }
    }

    @Override
    public void shutdown() {
        mBatteryLevel = -1;
        try {
            mApp.unregisterReceiver(mBatInfoReceiver);
        }
        catch (Exception e) {
            mApp.writeToLog("Exception during unregistering receiver:" + e.getMessage());
        }
        // The communication thread closes its socket at the end of its current pass.
        communicationRunnable.setStopFlag(true);
    }

    private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // OsmAnd expects the level in percent.
            mBatteryLevel = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
            mApp.writeToLog("Registered battery level: " + mBatteryLevel);
        }
    };
}
