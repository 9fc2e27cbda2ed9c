/*
 * Runs a send loop that keeps one long-lived TCP connection to a host and port taken from shared
 * preferences, asks the Protocol for each outgoing message and writes it. Messages starting with
 * "\r\nimei=" go instead over a second socket to the same host and port, opened and closed around
 * that one write. When the protocol can receive server messages, a ReaderRunnable thread reads the
 * long-lived connection and passes each chunk to protocol.parseAnswer. Failures only set the
 * application status to STATUS_ERROR; the next loop pass notices it, tells the protocol, tears
 * everything down and reconnects. setStopFlag ends both loops, after which run cleans up and
 * reports disconnected.
 */
package de.braranex.wiatrack.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.util.StringUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class CommunicationRunnable3 implements Runnable {

    public static final String TAG = "CommunicationRunnable3";

    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_DISCONNECTED = 2;
    public static final int STATUS_ERROR = 3;

    /**
     * One read returns at most this many bytes, so a longer server reply is split over several
     * receiveMessage calls, each parsed on its own.
     */
    public static final int DEFAULT_BUFFER_SIZE = 65535;

    /**
     * Used only when the "Server" or "Port" preference is absent; the constructor overwrites both.
     */
    public String host = "193.193.165.165";
    public int port = 20385;

    private Thread readerThread;

    /**
     * Both flags are volatile because setStopFlag is called from another thread while run and the
     * reader thread poll them.
     */
    private volatile boolean stopFlag = false;
    public volatile boolean stopReaderThread;

    /**
     * A null celloSocket means "not connected": run opens a connection whenever it sees null, and
     * cleanup resets all three fields to null.
     */
    private Socket celloSocket;
    private DataOutputStream celloOS;
    private DataInputStream celloIS;

    private Socket sanavSocket;
    private DataOutputStream sanavOS;

    private Timer timeoutTimer;

    private static final long DEFAULT_SOCKET_TIMEOUT = 120000;//ms = 2min

    Protocol protocol = null;
    WiatrackApplication app = null;

    public CommunicationRunnable3(WiatrackApplication app, Protocol protocol) {
        super();
        this.app = app;
        this.protocol = protocol;
        // Preferences hold the port as a string; a non-numeric value such as "abc" is logged and
        // replaced by 20385.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        host = preferences.getString("Server", host);
        String portString = preferences.getString("Port", port + "");
        try {
            port = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            app.writeToLog("Can't parse port: \"" + portString + "\". Setting port to default value:" + port);
            port = 20385;
        }
    }

    public void run() {
        // Each pass recovers from an error if one is flagged, connects if needed, sends at most
        // one message, then sleeps.
        while (!isStopFlag()) {
            try {
                if (app.getConnectionStatus() == WiatrackApplication.STATUS_ERROR) {
                    protocol.handleCommunicationError();
                    // cleanup nulls celloSocket, so the check below reconnects within this same
                    // pass.
                    cleanup();
                }

                if (celloSocket == null) {
                    initializeCelloConnection();
                    app.setConnectionStatus(WiatrackApplication.STATUS_CONNECTED);
                    // The reader starts only after initialize returns, so no reply reaches
                    // parseAnswer before the protocol is initialized.
                    protocol.initialize();
                    if (protocol.canReceiveMessagesFromServer()) {
                        startReaderRunnable();
                    }
                }

                // A null or empty result means nothing to send on this pass.
                byte[] bytesToSend = protocol.getMessageToSend();

                if (bytesToSend != null && bytesToSend.length > 0) {
                    // Sanav messages go over a separate short-lived connection
                    if (isSanavMessage(bytesToSend)) {
                        initializeSanavConnection();
                        sendMessage(bytesToSend, sanavOS);
                        closeSanavConnection();
                    } else {
                        sendMessage(bytesToSend, celloOS);
                    }
                }
            } catch (IOException e) {
                app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
            } catch (Exception e) {
                app.writeToLog("Exception: " + e.getMessage());
                app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
            }
            try {
                // An interrupt here is only printed and the loop goes on, so only the stop flag
                // ends run.
                Thread.sleep(app.getMillisToSleep());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        cleanup();
        app.setConnectionStatus(STATUS_DISCONNECTED);
    }

    private boolean isSanavMessage(byte[] bytesToSend) {
        byte[] sanHeader;
        try {
            sanHeader = "\r\nimei=".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            sanHeader = "\r\nimei=".getBytes();
        }
        // At least 8 bytes are required, so a message consisting of exactly "\r\nimei=" (7 bytes)
        // is sent on the long-lived connection.
        return (bytesToSend != null && bytesToSend.length > 7 && bytesToSend[0] == sanHeader[0] && bytesToSend[1] == sanHeader[1] && bytesToSend[2] == sanHeader[2] && bytesToSend[3] == sanHeader[3] && bytesToSend[4] == sanHeader[4] && bytesToSend[5] == sanHeader[5] && bytesToSend[6] == sanHeader[6]);
    }

    /**
     * The interrupt ends the reader while it sleeps between reads. Otherwise the reader loop ends
     * on stopReaderThread or an exception from reading.
     */
    private void cleanup() {
        if (readerThread != null) {
            readerThread.interrupt();
        }
        readerThread = null;
        // Both close methods null their fields even when closing throws, so after cleanup the next
        // pass always opens fresh sockets.
        closeCelloConnection();
        closeSanavConnection();
    }

    /**
     * Performs one blocking read; available() serves only the log comparison. A positive count is
     * logged and parsed, while zero or end of stream sets STATUS_ERROR when a reply is expected;
     * with no reply expected, only -1 does.
     */
    private void receiveMessage(boolean handleCommunicationError) throws IOException {
        app.writeToLog("Read from input stream...");
        int bytesAvailable = celloIS.available();
        int numRead = 0;
        byte[] data = new byte[DEFAULT_BUFFER_SIZE];
        numRead = celloIS.read(data, 0, DEFAULT_BUFFER_SIZE);

        app.writeToLog("Read " + numRead + " bytes");
        if (numRead != bytesAvailable) {
            app.writeToLog("numRead!=bytesAvailable (" + numRead + "!=" + bytesAvailable + ") ");
        }

        if (numRead > 0) {
            byte[] answer = new byte[numRead];
            System.arraycopy(data, 0, answer, 0, numRead);

            // The text form, in the platform charset and cut at the first NUL (for example
            // "OK\0xx" logs "OK"), is for the log only; parseAnswer gets every byte read.
            String serverResponse = new String(answer);
            int nullIndex = serverResponse.indexOf(0);
            if (nullIndex != -1) {
                serverResponse = serverResponse.substring(0, nullIndex);
            }
            app.writeToLog("serverResponse=\"" + serverResponse + "\"");

            serverResponse = StringUtil.getHexString(answer);
            app.writeToLog("serverResponse(hex)=\"" + serverResponse + "\"");

            protocol.parseAnswer(answer);
        } else if (handleCommunicationError) {
            app.writeToLog("PROTOCOL ERROR. No server reply received.");
            app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
        } else if (numRead < 0) {
            app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
        }
    }

    /**
     * handleMessageSent runs only after a successful flush; a failed write is logged in hex and
     * rethrown so run sets STATUS_ERROR.
     */
    private void sendMessage(byte[] bytesToSend, DataOutputStream os) throws IOException {
        String dataToSendToServerAsHexString = StringUtil.getHexString(bytesToSend);
        try {
            os.write(bytesToSend);
            os.flush();
        } catch (IOException e) {
            app.writeToLog("Error during sending: " + dataToSendToServerAsHexString);
            throw e;
        }
        app.writeToLog("Message sent: " + dataToSendToServerAsHexString);

        protocol.handleMessageSent();
    }

    /**
     * Alternates one read with one sleep, asking needsReply afresh each pass. It ends on
     * stopReaderThread, on an interrupt during the sleep, or on any exception, and an exception
     * also sets STATUS_ERROR so run reconnects.
     */
    public class ReaderRunnable implements Runnable {
        public void run() {
            try {
                while (!stopReaderThread) {
                    receiveMessage(protocol.needsReply());
                    try {
                        Thread.sleep(app.getMillisToSleep());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            } catch (IOException e) {
                app.writeToLog("IOException during read: " + e.getMessage());
                app.setConnectionStatus(STATUS_ERROR);
            } catch (Exception e) {
                app.writeToLog("Exception during read: " + e + " " + e.getMessage());
                app.setConnectionStatus(STATUS_ERROR);
            }
        }
    }

    /**
     * Synchronized with the other open/close methods so the timeout timer thread and the send loop
     * cannot interleave on the same fields.
     */
    private synchronized void closeCelloConnection() {
        try {
            if (celloOS != null) {
                celloOS.close();
            }
            if (celloIS != null) {
                celloIS.close();
            }
            if (celloSocket != null) {
                celloSocket.close();
            }
            app.writeToLog("Cello connection closed normally.");
        } catch (IOException e) {
            app.writeToLog("shutdown IOException:" + e.getMessage());
        } finally {
            celloOS = null;
            celloIS = null;
            celloSocket = null;
        }
    }

    private synchronized void closeSanavConnection() {
        try {
            if (sanavOS != null) {
                sanavOS.close();
            }
            if (sanavSocket != null) {
                sanavSocket.close();
            }
            app.writeToLog("Sanav connection closed normally.");
        } catch (IOException e) {
            app.writeToLog("shutdown IOException:" + e.getMessage());
        } finally {
            sanavOS = null;
            sanavSocket = null;
        }
    }


    private synchronized void initializeCelloConnection() throws IOException {
        celloSocket = new Socket();
        celloSocket.connect(new InetSocketAddress(host, port));
        celloOS = new DataOutputStream(celloSocket.getOutputStream());
        celloIS = new DataInputStream(celloSocket.getInputStream());
        app.writeToLog("Cello connection initialized");
    }

    /**
     * Connects to the same host and port as the long-lived connection.
     */
    private synchronized void initializeSanavConnection() throws IOException {
        sanavSocket = new Socket();
        sanavSocket.connect(new InetSocketAddress(host, port));
        sanavOS = new DataOutputStream(sanavSocket.getOutputStream());
        app.writeToLog("Sanav connection initialized");
    }

    public boolean isStopFlag() {
        return stopFlag;
    }

    public void setStopFlag(boolean stopFlag) {
        this.stopFlag = stopFlag;
        // The reader sees the flag at its next check; run leaves after its current pass and sleep.
        stopReaderThread = stopFlag;
    }

    /**
     * The daemon timer closes the long-lived connection 120000 ms after this call unless
     * cancelTimeoutWatcher runs first. Each call replaces timeoutTimer, so only the latest timer
     * can be cancelled.
     */
    public void startTimeoutWatcher() {
        timeoutTimer = new Timer(true);
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                closeCelloConnection();
            }
        }, DEFAULT_SOCKET_TIMEOUT);
    }

    /**
     * Requires a prior startTimeoutWatcher call, since timeoutTimer is otherwise null.
     */
    public void cancelTimeoutWatcher() {
        timeoutTimer.cancel();
    }

    /**
     * Each call creates a new thread; the field keeps only the newest, which is the one cleanup
     * interrupts.
     */
    public void startReaderRunnable() {
        readerThread = new Thread(new ReaderRunnable());
        readerThread.start();
    }
}
