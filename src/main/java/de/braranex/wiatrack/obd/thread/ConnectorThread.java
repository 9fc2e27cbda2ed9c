/*
 * Connects to a Bluetooth OBD adapter on its own thread and reports progress to registered
 * listeners. run takes the default adapter and hands it to initBluetoothConnection, which loops
 * over connection attempts: each resolves the device from mDeviceAddress, cancels discovery and
 * lets BluetoothManager.connect produce the socket stored in sock. A failed attempt sends an error
 * event, closes the socket and sleeps, 5 s after each of the first four failures and 60 s from the
 * fifth on. A success sends a connected event, starts a watchdog thread and ends this thread.
 * Callers read the result through getSocket, and stopThread ends the retry loop at its next pass.
 */
package de.braranex.wiatrack.obd.thread;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.obd.BluetoothManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

public class ConnectorThread extends Thread
{
    private static final String TAG = "ConnectorThread";

    final private static String BACHANOTE_ADDRESS = "00:10:60:D1:23:04";
    final private static String VKDESKTOP_ADDRESS = "00:26:83:31:DC:DB";

    final private static String OLD_OBD_DEVICE_ADDRESS = "00:0D:18:A0:43:01";
    final private static String OBD_DEVICE_ADDRESS = "00:0D:18:3A:67:89";

    /**
     * Bluetooth address resolved on every attempt; the constructor always overwrites this default
     * with its argument.
     */
    private String mDeviceAddress = OBD_DEVICE_ADDRESS;

    private BluetoothSocket sock;

    /**
     * Every event from the connector thread and from the watchdog thread goes to these listeners,
     * in registration order, on whichever of the two threads raised it.
     */
    Vector<ConnectionEventListener> listeners = new Vector<ConnectorThread.ConnectionEventListener>();

    /**
     * Set by stopThread and read only at the top of each attempt, so a thread sleeping after a
     * failure notices it only once that sleep ends, up to 60 s later.
     */
    private boolean mStopThread = false;

    private BluetoothDevice mDevice = null;

    private Thread       watchdogThread;
    /**
     * False while an attempt is running and true once BluetoothManager.connect has returned; the
     * watchdog closes sock only while it is false.
     */
    private boolean      successfulConnected;
    /**
     * Watchdog wait in milliseconds: 30 * 1000 = 30 s.
     */
    protected static final long BTCONNECTION_TIMEOUT = 30 * 1000;
    /**
     * Number of failed attempts after which the pause between attempts grows from 5 s to 60 s;
     * attempts continue without limit either way.
     */
    protected static final long MAX_TRIALS           = 5;

    private WiatrackApplication mApp;

    public ConnectorThread(WiatrackApplication app, String deviceAddress)
    {
        super();
        mApp = app;

        mDeviceAddress = deviceAddress;
    }

    @Override
    public void run()
    {
        mApp.writeToLog("[OBD] ConnectorThread.run() 0");
        try
        {
            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
            mApp.writeToLog("[OBD] ConnectorThread.run() 5");
            // Returns only after a success or a stop request. Any exception thrown inside, for
            // example from the reflection lookup or from an interrupted sleep, ends the thread
            // with the error event below.
            initBluetoothConnection(mAdapter);
            mApp.writeToLog("[OBD] ConnectorThread.run() 10");
        }
        catch (Exception e)
        {
            mApp.writeToLog("[OBD] ConnectorThread.run() 20");
            notifyListeners(new ConnectionEvent(false, true, "Can't initialize Bluetooth connection."));
            Log.d(TAG, "Can't initialize Bluetooth connection");
            mApp.writeToLog("[OBD] ConnectorThread.run() 30");
        }
        mApp.writeToLog("[OBD] ConnectorThread.run() 100");
    }

    private void initBluetoothConnection(BluetoothAdapter mAdapter) throws Exception
    {
        Method mMakeRfcommSocket = null;

        // Counts failed attempts; the message uses the value before the increment, so the first
        // failure reads Trial 0.
        int     nTrials           = 0;
        // Pause after a failed attempt; raised to 60000 ms once nTrials reaches MAX_TRIALS and
        // never lowered again.
        long    nTimeSleep        = 5000;

        while (true)
        {
            if (mStopThread)
            {
                mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 500");
                mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() stopping connector thread");
                break;
            }

            mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 0");

            // This call sits outside the inner try, so an exception here skips the retry handling
            // and is reported by run.
            mDevice = mAdapter.getRemoteDevice(mDeviceAddress);

            // A socket on RFCOMM channel 1 is created through reflection on every attempt. It is
            // closed before BluetoothManager.connect opens the socket that replaces it in sock.
            // If the attempt fails, the catch block closes whichever socket sock holds.
            mMakeRfcommSocket = mDevice.getClass().getMethod("createRfcommSocket", new Class[] { Integer.TYPE });
            sock = (BluetoothSocket) mMakeRfcommSocket.invoke(mDevice, 1);
            successfulConnected = false;

            mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 10");

            try
            {
                mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 80");

                // stop discovery before connecting
                mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 100");
                mAdapter.cancelDiscovery();

                sock.close();
                sock = BluetoothManager.connect(mDevice);
                mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 101");
                // Set before the watchdog starts, so when the watchdog checks it after the timeout
                // the flag already reads true for this socket.
                successfulConnected = true;
                startWatchdogThread();

                notifyListeners(new ConnectionEvent(true, false, "Connected."));
                mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 110");
                break;
            }
            catch (Exception e)
            {
                mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 120");

                String msg = "[" + hashCode() + "] Trial " + nTrials + " failed: " + e.getMessage();

                // Trace: failures one to four keep the 5 s pause; the fifth raises nTrials from 4
                // to 5, which meets MAX_TRIALS, and every later pause lasts 60 s.
                if (++nTrials >= MAX_TRIALS)
                {
                    nTimeSleep = 60000;
                }
                notifyListeners(new ConnectionEvent(false, true, msg));
                mApp.writeToLog("[OBD] " + msg);

                mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 130");
                // Streams and socket are closed before sleeping so the next attempt builds a new
                // socket; until then sock is null, which is what getSocket returns.
                if (sock != null)
                {
                    if (sock.getInputStream() != null)
                    {
                        sock.getInputStream().close();
                    }
                    if (sock.getOutputStream() != null)
                    {
                        sock.getOutputStream().close();
                    }
                    sock.close();
                    sock = null;
                }

                mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 150");
                // An InterruptedException from this sleep leaves both the loop and the method and
                // is reported by run as an initialization error.
                Thread.sleep(nTimeSleep);
            }
        }

        mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 1000");
    }

    private void startWatchdogThread()
    {
        // Runs on its own thread so the connector thread can finish right after connecting. It
        // sleeps for BTCONNECTION_TIMEOUT and then closes sock and sends a timeout event only if
        // sock is still set and successfulConnected is false.
        watchdogThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 20");
                    Thread.sleep(BTCONNECTION_TIMEOUT);
                    mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 30");
                }
                catch (InterruptedException e)
                {
                    // An interrupted sleep still falls through to the check below, which then runs
                    // early instead of being skipped.
                    e.printStackTrace();
                    mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 40");
                }
                if (sock != null && !successfulConnected)
                {
                    try
                    {
                        mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 50");
                        sock.close();
                        notifyListeners(new ConnectionEvent(false, true, "Connection not possible (timeout)."));
                        mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 60");
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        mApp.writeToLog("[OBD] ConnectorThread.initBluetoothConnection() 70");
                    }
                }
            }
        });

        watchdogThread.start();

    }

    /**
     * Only sets the flag that ends the retry loop; a connection already made and its socket stay
     * open.
     */
    public synchronized void stopThread()
    {
        mStopThread = true;
    }

    private void notifyListeners(ConnectionEvent event)
    {
        for (Iterator<ConnectionEventListener> iterator = listeners.iterator(); iterator.hasNext();)
        {
            ConnectionEventListener connectionEventListener = iterator.next();
            connectionEventListener.onConnectionEvent(event);
        }
    }

    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.remove(listener);
    }

    public interface ConnectionEventListener
    {
        public void onConnectionEvent(ConnectionEvent connectionEvent);
    }

    /**
     * Non-static inner class, so every event is created through a ConnectorThread instance and
     * keeps a reference to it. Success events carry connected=true, error=false; every failure
     * event carries connected=false, error=true.
     */
    public class ConnectionEvent
    {
        private boolean connected;
        private boolean error;
        private String  message;

        public ConnectionEvent()
        {
            super();
        }

        public ConnectionEvent(boolean connected, boolean error, String message)
        {
            super();
            this.connected = connected;
            this.error = error;
            this.message = message;
        }

        public boolean isConnected()
        {
            return connected;
        }

        public void setConnected(boolean connected)
        {
            this.connected = connected;
        }

        public boolean isError()
        {
            return error;
        }

        public void setError(boolean error)
        {
            this.error = error;
        }

        public String getMessage()
        {
            return message;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }
    }

    /**
     * Returns null after a failed attempt and the connected socket after a success; during an
     * attempt it can hold the socket made through reflection, which has already been closed.
     */
    public BluetoothSocket getSocket()
    {
        return sock;
    }

}
