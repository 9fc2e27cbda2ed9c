package de.braranex.wiatrack.traccar.protocol.traccar;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.service.Protocol;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Communication runnable for the Traccar protocol.
 *
 */
public class TraccarCommunicationRunnable implements Runnable {

    SocketChannel socketChannel = null;
    /**
     * 2^16 - 1 = 65535 bytes.
     */
    public static final int DEFAULT_BUFFER_SIZE = (int) Math.pow(2, 16) - 1;
    
    /**
     * The loop compares app.getConnectionStatus() with these constants but sets the status with
     * the application's own constants, so both sets must use the same values.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_DISCONNECTED = 2;
    public static final int STATUS_ERROR = 3;
    
    private static final String TAG = "TraccarCommRunnable";
    public static final long SLEEPFORMILLIS = 5000; // five seconds
    private static final int TIME_TO_ANSWER = 500; // milliseconds
    
    /**
     * The host to use for server connection.
     */
    public String host = "193.193.165.165";
    
    /**
     * The port to use for server connection.
     */
    public int port = 20163;
    
    /**
     * Flag to set, if runnable should stop.
     */
    private volatile boolean stopFlag = false;
    
    TraccarProtocol protocol = null;
    
    WiatrackApplication app = null;

    private int sendEvery = 60;
    
    /**
     * This is the creation time in milliseconds, used only to tell log lines of different runnable
     * instances apart.
     */
    private final long runnableId = System.currentTimeMillis();
    
    /**
     * Constructor
     * @param app is needed for initialization.
     * @param protocol is taken as reference.
     */
    public TraccarCommunicationRunnable(WiatrackApplication app, Protocol protocol) {
        this.app = app;
        // This cast throws ClassCastException if any other Protocol implementation is passed.
        this.protocol = (TraccarProtocol) protocol;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        host = pref.getString("Server", "demo.traccar.org");
        try {
            // The preference is stored as a string. Non-numeric text falls back to 5005.
            port = Integer.parseInt(pref.getString("Port", "5005"));
        }
        catch (NumberFormatException e) {
            port=5005;
        }
        try {
            sendEvery = Integer.parseInt(pref.getString("SendEvery", "60"));
        }
        catch (NumberFormatException e) {
            sendEvery=60;
        }
        app.writeToLog("TraccarCommunicationRunnable initialized with host=" + host + " / port=" + port + " / sendEvery=" + sendEvery + " / runnableId=" + runnableId);
    }
    
    /**
     * Main method if runnable.<br>
     * <ul>
     * <li>Check, if online.</li>
     * <li>If yes, try to initialize the socket.</li>
     * <li>Send login message, if socket initialized successfully.</li>
     * <li>Read location message to send from queue via <code>TraccarProtocol#getMessageToSend()</code>.</li>
     * <li>Send location to server, if message returned.</li>
     * </ul>
     * Flow is interrupted, if {@link #setStopFlag(boolean)} is called with <code>true</code>.
     */
    @Override
    public void run() {
        
        // This is read once in the constructor, so a changed "SendEvery" setting applies only to a
        // new runnable.
        int secondsToSleep = sendEvery;
        try {
            app.writeToLog("Starting TraccarCommunicationRunnable...");
            // noinspection InfiniteLoopStatement
            while (true) {
                boolean doNotSleep = false;
                boolean isOnline = true;

                /*
                 * 1. Check, if the socket is online.
                 * 2. If yes check for connection.
                 * 3. If no connection, then create the connection and try to login.
                 */
                if (socketChannel == null || !socketChannel.isConnected() || app.getConnectionStatus() != STATUS_CONNECTED) {
                      // The connection is rebuilt whenever the channel is missing or unconnected,
                      // or the application status is anything but connected. An earlier error that
                      // set STATUS_ERROR therefore forces a reconnect on the next pass.
                      isOnline = checkOnline();
                      if (isOnline) { // connect, if network is available
                        app.writeToLog("TraccarCommunicationRunnable isOnline=true, trying to initialize socket.");
                        initializeSocket();
                        // The status is set before it is known whether the socket opened. A failed
                        // open leaves socketChannel null, so the else branch of step 4 sets
                        // STATUS_ERROR again in this same pass.
                        app.setConnectionStatus(WiatrackApplication.STATUS_CONNECTED);
                        // initialize() clears the protocol's logged-in flag, so the first message
                        // on every new connection is the login message.
                        protocol.initialize();
                      }
                      else {
                          app.writeToLog("TraccarCommunicationRunnable isOnline=false, close the socket.");
                          closeSocket();
                      }
                }

                /*
                 * 4. From here on the connection is established. Send the next message of the protocol.
                 */
                if (socketChannel != null && socketChannel.isConnected() && socketChannel.isOpen()){
                    app.writeToLog("TraccarCommunicationRunnable socketChannel.isConnected() && isOpen()");
                    // This returns either the login bytes or the next unsent location. Null means
                    // there is nothing to send right now.
                    byte[] messageToSend = protocol.getMessageToSend();

                    // check, if a message could be sent
                    boolean bMessageSent = messageToSend != null;
                    if (bMessageSent) {
                        // send the message
                        try {
                            sendMessage(messageToSend);
                            // This runs only after the whole buffer was written. On an IOException
                            // the location is not marked sent, and it is taken again after the
                            // next login.
                            protocol.handleMessageSent();                            
                        }
                        catch (IOException e) {
                            // This clears the login state and the pending location id, so the next
                            // connection starts with a fresh login.
                            protocol.handleCommunicationError();
                            app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
                            closeSocket();
                        }
                        // a message was taken from the protocol, so continue quickly
                        doNotSleep = true;
                    } else {
                        // no location message to send
                        doNotSleep = false;
                    }
                } else {
                    app.writeToLog("TraccarCommunicationRunnable Socket was not initalized. It should be better next time :-)");
                    // This branch is reached when the network is offline, or when it is online but
                    // the socket could not be opened.
                    protocol.handleCommunicationError();
                    app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
                    closeSocket();
                    doNotSleep = true;
                    // When offline, this waits the full interval here, and doNotSleep then adds
                    // one more second. When online but the open failed, the retry follows after
                    // only one second.
                    if (!isOnline) {
                        sleepFor(secondsToSleep);
                    }
                }

                // stop sendAndReceive if interrupted via setStopFlag(true)
                if (stopFlag) {
                    // The stop flag is checked only here, once per pass, so a stop takes effect
                    // only after the current pass finishes.
                    shutdown();
                    return;
                }

                /* if some message was taken, check for the next one shortly */
                if (doNotSleep) {
                    /* wait for one second */
                    sleepFor(1);
                } else {
                    // no message was sent, sleep for defined seconds
                    sleepFor(secondsToSleep);
                }
            }
        } catch (InterruptedException e) {
            // Interrupting the thread during a sleep is the other way this loop ends.
            Log.d(TAG, "InterruptedException: " + e.getMessage());
            app.writeToLog("TraccarCommunicationRunnable InterruptedException: " + e.getMessage() + " runnableId=" + runnableId);
            shutdown();
            app.writeToLog("TraccarCommunicationRunnable stopped. runnableId=" + runnableId);
        }
    }
    
    /**
     * sleeps defined time.
     * @param secondsToSleep is the time to sleep in seconds.
     * @throws InterruptedException 
     */
    private void sleepFor(int secondsToSleep) throws InterruptedException {
        // The interval is in seconds, e.g. sendEvery 60 gives 60000 ms.
        long millisToSleep = secondsToSleep * 1000;
        app.writeToLog("TraccarCommunicationRunnable Sleeping for " + millisToSleep + " millis. runnableId: " + runnableId);
        Thread.sleep(millisToSleep);
    }

    /**
     * sends the given message.
     * @param message is the message as byte array.
     * @throws IOException in case of stream issues.
     */
    private void sendMessage(byte[] message) throws IOException {
        app.writeToLog("Writing message to the output stream: " + new String(message));
        
        if (socketChannel.isConnected()) {
            ByteBuffer buffer = ByteBuffer.wrap(message);
            int count = 0;
            // The channel is non-blocking, so one write may send fewer bytes than remain, even
            // zero. The loop repeats until the buffer is drained.
            while (buffer.hasRemaining()) {
                count += socketChannel.write(buffer);
            }
            app.writeToLog("Written " + count + " bytes of " + message.length);
        }
        else {
            // The caller handles this like any other write failure: a communication error, then
            // the socket is closed.
            throw new IOException("Sending message impossible. Socket is not connected.");
        }
    }
    
    /**
     * cleans up the resources.
     */
    private void shutdown() {
        closeSocket();
    }    
    
    /**
     * closes the socket.
     */
    private void closeSocket() {
        try {
            if (socketChannel != null)
              socketChannel.close();
          } 
          catch (Exception e) {
              app.writeToLog("Exception on socket close:" + e.getMessage());
          }
          finally {
              // The field is reset even when close throws, so the next pass always opens a new
              // channel.
              socketChannel = null;
          }
    }
    
    /**
     * initializes the socket.
     */
    private void initializeSocket() {
        try {
            // open(address) connects in blocking mode, so this call waits for the connection
            // before the channel is switched to non-blocking.
            socketChannel = SocketChannel.open(new InetSocketAddress(host, port));
            socketChannel.configureBlocking(false);
        }
        catch (Exception e) {
            // Any failure, including an unresolvable host, leaves socketChannel null.
            closeSocket();
            app.writeToLog("initializeSocket() Exception:" + e.getMessage());
        }
    }
    
    /**
     * Setter for {@link #stopFlag}
     * @param flag
     */
    public void setStopFlag(boolean flag) {
        this.stopFlag=flag;
    }

    /**
     * @return <code>true</code>, if there is an online connection.
     */
    protected boolean checkOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Only the active network is checked, and "connected" does not prove that the server is
        // reachable.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
