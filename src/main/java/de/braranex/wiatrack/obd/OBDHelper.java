/*
 * Runs OBD communication and caches its readings. startOBDCommunication starts a ConnectorThread;
 * on a successful connect, a ReaderThread is built over that connector's socket with the
 * configured protocol, commands and period, and this helper listens to it. Each named reading is
 * forwarded to OBDEventListeners and kept in mLastOBDValues as a string-typed LocationParameter
 * keyed by name. A nameless reader event restarts the connection. The listener list is
 * copy-on-write, so notification walks a fixed snapshot while add and remove swap in a new Vector.
 */
package de.braranex.wiatrack.obd;

import android.content.SharedPreferences;

import com.github.pires.obd.commands.ObdCommand;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.obd.thread.ConnectorThread;
import de.braranex.wiatrack.obd.thread.ReaderThread;

import java.util.Hashtable;
import java.util.Vector;

public class OBDHelper implements ReaderThread.ReaderEventListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private WiatrackApplication mApp;
    private OBDConfiguration mOBDConfig;
    private ConnectorThread mConnectorThread;
    private ReaderThread mReaderThread;
    private String mOBDSpeedString;
    /**
     * Changed only through setConnected; connection events handled here do not update it.
     */
    private boolean mConnected;

    /**
     * Replaced as a whole by the synchronized add and remove methods. A listener added while a
     * notification runs is not called in that round.
     */
    Vector<OBDEventListener> listeners = new Vector<OBDEventListener>();

    /**
     * Starts true in the constructor whatever the stored preference says. It changes only when the
     * UseOBD preference changes later.
     */
    private boolean mUseOBD;


    /**
     * Null until the first reading or connect, and null again after stopOBDCommunication. Connects
     * and connection errors clear it.
     */
    Hashtable<String, LocationParameter> mLastOBDValues = null;

    /**
     * Only registers for preference changes; no thread is started until startOBDCommunication.
     */
    public OBDHelper(WiatrackApplication app, OBDConfiguration config) {
        mUseOBD = true;

        mConnectorThread = null;
        mReaderThread = null;
        mConnected = false;

        mApp = app;
        mOBDConfig = config;

        app.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public ConnectorThread getConnectorThread() {
        return mConnectorThread;
    }

    public void setConnectorThread(ConnectorThread mConnectorThread) {
        this.mConnectorThread = mConnectorThread;
    }

    public ReaderThread getReaderThread() {
        return mReaderThread;
    }

    public void setReaderThread(ReaderThread mReaderThread) {
        this.mReaderThread = mReaderThread;
    }

    public String getOBDSpeedString() {
        return mOBDSpeedString;
    }

    public void setOBDSpeedString(String obdSpeedString) {
        this.mOBDSpeedString = obdSpeedString;
    }

    public Hashtable<String, LocationParameter> getLastOBDValues() {
        return mLastOBDValues;
    }

    /**
     * Looks up the cached reading under the name of the first configured command. Returns null
     * before any reading, after a stop, or when that command has no value yet.
     */
    public LocationParameter getFirstOBDParameterValue() {
        LocationParameter retVal = null;

        if (mLastOBDValues != null) {
            ObdCommand com = mOBDConfig.getCommandList().get(0);

            if (com != null) {
                retVal = mLastOBDValues.get(com.getName());
            }
        }

        return retVal;
    }

    /**
     * A named event is forwarded first and then cached. A nameless event triggers a full stop,
     * which nulls the cache, followed by a fresh connect.
     */
    public void onReaderEvent(ReaderThread.ReaderEvent event) {
        if (event == null) return;

        // A reader event without a name stops the reader and starts a new connection instead of
        // carrying a reading.
        if (event.getName() == null) {
            stopOBDCommunication();
            startOBDCommunication();
        } else {
            notifyListeners(new OBDEvent(event.getName(), event.getValue()));
            if (mLastOBDValues == null) mLastOBDValues = new Hashtable<String, LocationParameter>();

            if (event.getName() != null) {
                String value = event.getValue();
                // A decimal comma becomes a dot, so "12,5" is stored as "12.5". This matters
                // because TYPE_STRING values are written unescaped by getParameterString, where a
                // comma would split entries.
                String value_s = value.replace(',', '.');


                LocationParameter lp = new LocationParameter(event.getName(),
                        LocationParameter.TYPE_STRING, value_s);
                // Replaces the earlier reading with the same name, so only the latest value per
                // command is kept.
                mLastOBDValues.put(event.getName(), lp);
            }
        }
    }

    public boolean isUseOBD() {
        return mUseOBD;
    }

    /**
     * Creates and stores a new ConnectorThread on each call; stopping earlier threads is left to
     * the caller, as onReaderEvent does.
     */
    public void startOBDCommunication() {
        ConnectorThread ct = new ConnectorThread(mApp,
                mOBDConfig.getOBDDeviceAddress());

        setConnectorThread(ct);
        ct.addConnectionEventListener(new ConnectorThread.ConnectionEventListener() {
            public void onConnectionEvent(ConnectorThread.ConnectionEvent ev) {
                if (ev.isConnected()) {
                    OBDEvent e = new OBDEvent(OBDEventType.CONNECTION);
                    e.setConnected(true);
                    notifyListeners(e);

                    mApp.writeToLog("[OBD] Connected. Starting ReaderThread...");
                    // The socket is taken from whichever connector is stored when the connect
                    // event arrives.
                    ReaderThread rt = new ReaderThread(mApp,
                            getConnectorThread().getSocket(),
                            mOBDConfig.getOBDProtocol(),
                            mOBDConfig.getCommandList(), mOBDConfig.getUpdatePeriod());
                    setReaderThread(rt);
                    rt.addReaderEventListener(OBDHelper.this);

                    // Readings from an earlier connection are dropped on each new connect, before
                    // the reader starts. A connection error clears them as well.
                    if (mLastOBDValues == null) {
                        mLastOBDValues = new Hashtable<String, LocationParameter>();
                    } else {
                        mLastOBDValues.clear();
                    }
                    rt.start();

                    mApp.writeToLog("[OBD] ReaderThread started.");
                } else if (ev.isError()) {
                    mApp.writeToLog("[OBD] Connection error! " + ev.getMessage());
                    if (mLastOBDValues != null) mLastOBDValues.clear();
                }
            }
        });
        // Started only after the listener is attached, so a connect event cannot arrive before
        // anyone handles it.
        ct.start();
    }

    /**
     * Stops the threads that exist but keeps the references. One event object is sent twice, first
     * as CONNECTION with connected false, then changed to READER with an empty value and null
     * name. A listener that keeps the object sees the second state.
     */
    public void stopOBDCommunication() {
        if (mReaderThread != null) mReaderThread.stopThread();
        if (mConnectorThread != null) mConnectorThread.stopThread();

        OBDEvent e = new OBDEvent(OBDEventType.CONNECTION);
        e.setConnected(false);
        notifyListeners(e);

        e.setType(OBDEventType.READER);
        e.setValue("");
        notifyListeners(e);

        mLastOBDValues = null;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void setConnected(boolean connected) {
        this.mConnected = connected;
    }

    /**
     * Reacts only to the UseOBD key. A missing value reads as false.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("UseOBD".equals(key)) {
            mUseOBD = mApp.getPreferences().getBoolean("UseOBD", false);
        }
    }

    /**
     * Listeners run on the calling thread, which for readings and connect events is the reader or
     * connector thread.
     */
    private void notifyListeners(OBDEvent event) {
        Vector<OBDEventListener> v = listeners;
        for (int i = 0; i < v.size(); i++) {
            v.elementAt(i).onOBDEvent(event);
        }
    }

    /**
     * The Vector is copied, changed and swapped in, so a running notifyListeners keeps its old
     * snapshot. Adding the same listener twice calls it twice.
     */
    public synchronized void addOBDEventListener(OBDEventListener l) {
        @SuppressWarnings("unchecked")
        Vector<OBDEventListener> v = (Vector<OBDEventListener>) listeners.clone();
        v.addElement(l);
        listeners = v;
    }

    public synchronized void removeOBDEventListener(OBDEventListener l) {
        @SuppressWarnings("unchecked")
        Vector<OBDEventListener> v = (Vector<OBDEventListener>) listeners.clone();
        v.removeElement(l);
        listeners = v;
    }

    public interface OBDEventListener {
        void onOBDEvent(OBDEvent event);
    }

    /**
     * An inner, non-static class, so each event holds a reference to its OBDHelper.
     */
    public class OBDEvent {
        private boolean mConnected;
        private String mErrorMessage;
        private OBDEventType mType;
        private String mName;
        private String mValue;

        /**
         * Used for connection events; name and value stay null unless set.
         */
        public OBDEvent(OBDEventType type) {
            mType = type;
        }

        public OBDEvent(String name, String value) {
            mType = OBDEventType.READER;
            mName = name;
            mValue = value;
        }

        public String getName() {
            return mName;
        }

        public void setName(String mName) {
            this.mName = mName;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String mValue) {
            this.mValue = mValue;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }

        public void setErrorMessage(String mErrorMessage) {
            this.mErrorMessage = mErrorMessage;
        }

        public OBDEventType getType() {
            return mType;
        }

        public void setType(OBDEventType mType) {
            this.mType = mType;
        }

        public boolean isConnected() {
            return mConnected;
        }

        public void setConnected(boolean mConnected) {
            this.mConnected = mConnected;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("OBDEvent: type="); sb.append(this.getType()); sb.append(" / ");
            sb.append("name="); sb.append(this.getName()); sb.append(" / ");
            sb.append("type="); sb.append(this.getValue());

            return sb.toString();
        }
    }
}
