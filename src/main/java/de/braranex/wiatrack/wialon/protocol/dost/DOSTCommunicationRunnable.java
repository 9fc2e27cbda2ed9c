/*
 * Runs the DOST sending loop on its own thread. Each pass reconnects when the socket is missing,
 * when the application reports no connection, or when the server settings have changed. It then
 * asks the protocol for the next message and writes it to a TCP socket. After a successful write
 * it calls handleMessageSent; after a failure it calls handleCommunicationError and closes the
 * socket, so the next pass reconnects. A pass over a working socket with nothing to send sleeps
 * the full send interval, and the next idle pass after that sleep sends a keep-alive line without
 * position data. Host, port and interval come from the shared preferences and are kept current by
 * the change listener.
 */
package de.braranex.wiatrack.wialon.protocol.dost;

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
import java.nio.charset.Charset;

/**
 * This class is handling the socket connection and handling of the communication with the server.
 * 
 */
public class DOSTCommunicationRunnable implements Runnable, SharedPreferences.OnSharedPreferenceChangeListener {

	public static final int DEFAULT_BUFFER_SIZE = 65535;
	public static final long SLEEPFORMILLIS = 5 * 1000;
	/**
	 * Pause in milliseconds after a pass that sent a location or found no usable socket, so queued
	 * locations go out in quick succession.
	 */
	private static final int TIME_TO_ANSWER = 500;
	private static final String TAG = "DOSTCommRunnable";
	/**
	 * Status codes compared with the application's connection status; any value other than
	 * STATUS_CONNECTED makes the loop rebuild the socket.
	 */
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_DISCONNECTED = 2;
	public static final int STATUS_ERROR = 3;

	/**
	 * Null while no connection exists; closeSocket always resets it to null, which the loop reads
	 * as a need to reconnect.
	 */
	SocketChannel socketChannel = null;
	public String host = "203.0.113.10";
	public int port = 5542;
	/**
	 * Volatile because setStopFlag runs on another thread; the loop reads it once per pass, after
	 * the send step, so a stop takes effect only at the end of a pass.
	 */
	private volatile boolean stopFlag = false;

	DOSTProtocol protocol = null;
	WiatrackApplication app = null;

	/**
	 * Interval in seconds, multiplied by 1000 both for the idle sleep and for the keep-alive
	 * check; 60 means one keep-alive after a minute without locations.
	 */
	private int sendEvery = 60;
	/**
	 * Set by the preference listener when host or port change; the loop clears it and reconnects
	 * with the new values on its next pass.
	 */
	private volatile boolean mConnectionDataChanged = false;

	/**
	 * 
	 * @param app Reference to the application which calls this class.
	 * @param protocol the DOST protocol supplying the messages to send
	 */
	public DOSTCommunicationRunnable(WiatrackApplication app, Protocol protocol) {
		this.app = app;
		this.protocol = (DOSTProtocol) protocol;
		// Registers for later edits of the DOST settings, handled in onSharedPreferenceChanged;
		// shutdown removes the registration again.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
		settings.registerOnSharedPreferenceChangeListener(this);

		this.host = settings.getString("DOST_Server", "203.0.113.10");
		// A port or interval that is not a whole number falls back to the defaults 5542 and 60,
		// the same as in the listener below.
		try {
			this.port = Integer.parseInt(settings.getString("DOST_Port", "5542"));
		} catch (NumberFormatException e) {
			this.port = 5542;
		}

		try {
			this.sendEvery = Integer.parseInt(settings.getString("DOST_SendEvery", "60"));
		} catch (NumberFormatException e) {
			this.sendEvery = 60;
		}
	}

	/**
	 * Loop for the communication.
	 */
	public void run() {
		try {
			boolean havegoodSocket = false;
			// Pause used by the previous pass, in milliseconds; it equals sendEvery * 1000 only
			// after an idle full-interval sleep, which is what triggers the keep-alive, and
			// starting at 0 means the first idle pass sends none.
			long timetowait = 0;
			while (true) {
				// stays set after a failed socket so the next attempt follows quickly
				boolean haveworked = true;

				// restablish the connection if it is lost or wasn't created
				// before.
				if (socketChannel == null || !socketChannel.isConnected() || app.getConnectionStatus() != STATUS_CONNECTED || mConnectionDataChanged) {
					// Cleared before reconnecting, so a host or port change arriving during the
					// reconnect sets it again and forces one more reconnect.
					mConnectionDataChanged = false;
					// the channel given up on is closed before a new one takes its place
					closeSocket();
					havegoodSocket = checkOnline();
					// Status and protocol initialization follow the network check alone; whether
					// the socket really opened is decided by the isConnected test below, whose
					// else branch sets the error status.
					if (havegoodSocket) {
						initializeSocket();
						app.setConnectionStatus(WiatrackApplication.STATUS_CONNECTED);
						protocol.initialize();
					}
				} else {
					havegoodSocket = true;
				}

				if (socketChannel != null && socketChannel.isConnected() && socketChannel.isOpen()) {
					boolean haveMessages = false;

					// Check if we should send a message
					byte[] messageToSend = protocol.getMessageToSend();

					if (messageToSend != null) {
						haveMessages = true;
					}

					if (haveMessages) {
						try {
							sendMessage(messageToSend);
							protocol.handleMessageSent();
						} catch (IOException e) {
							protocol.handleCommunicationError();
							app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
							this.closeSocket();
						}
					} else if (timetowait == this.sendEvery * 1000) {
						String dummyLocationMessage = DOSTMessage.getEmptyLocationString(protocol.getUnitID(), "NaN", System.currentTimeMillis());
						messageToSend = dummyLocationMessage.getBytes(Charset.forName("US-ASCII"));

						try {
							sendMessage(messageToSend);
							protocol.handleMessageSent();
						} catch (IOException e) {
							protocol.handleCommunicationError();
							app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
							closeSocket();
						}
					}
					// Only a pass that sent a location counts as worked; an idle pass or a
					// keep-alive leads to the long sleep.
					haveworked = haveMessages;
				} else {
					app.writeToLog("Socket was not initalized. It should be better next time :-)");
					protocol.handleCommunicationError();
					app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
					closeSocket();
					// Offline: wait one full interval before checking the network again; if the
					// network was up but the socket failed, only the short pause below applies.
					if (!havegoodSocket) {
						Thread.sleep(this.sendEvery * 1000);
					}

				}

				// Should we stop the thread?
				if (stopFlag) {
					shutdown();
					break;
				}
				if (haveworked) {
					timetowait = TIME_TO_ANSWER;

					Thread.sleep(timetowait);
				} else {
					// done all work - let's wait a bit.
					timetowait = this.sendEvery * 1000;
					Thread.sleep(timetowait);
				}
			}
		} catch (InterruptedException e) {
			// An interrupt during any sleep ends the loop here.
			Log.d(TAG, "InterruptedException: " + e.getMessage());
			app.writeToLog("InterruptedException: " + e.getMessage());
			return;
		}
	}

	/**
	 * The channel is non-blocking, so one write may take only part of the buffer or none; the loop
	 * repeats until every byte is written, and any IOException reaches the caller's catch, which
	 * reports the error and closes the socket.
	 */
	private void sendMessage(byte[] messageToSend) throws IOException {
		app.writeToLog("Writing message to the output stream: " + new String(messageToSend));
		ByteBuffer buffer = ByteBuffer.wrap(messageToSend);
		int cntSentBytes = 0;
		while (buffer.hasRemaining()) {
			cntSentBytes += socketChannel.write(buffer);
		}
		app.writeToLog("Written " + cntSentBytes + " bytes of " + messageToSend.length);
	}

	private void shutdown() {
		closeSocket();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
		settings.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Errors while closing are only logged; the finally block nulls the field in every case, so
	 * the loop reconnects on its next pass.
	 */
	private void closeSocket() {
		try {
			if (socketChannel != null) {
				socketChannel.close();
			}
		} catch (Exception x) {
			app.writeToLog("Exception on socket close:" + x.getMessage());
		} finally {
			socketChannel = null;
		}
	}

	/**
	 * SocketChannel.open with an address connects in blocking mode, so this waits for the TCP
	 * connection; only then is the channel switched to non-blocking for writes, and on failure the
	 * field stays null.
	 */
	private void initializeSocket() {

		try {
			socketChannel = SocketChannel.open(new InetSocketAddress(host, this.port));
			socketChannel.configureBlocking(false);
		} catch (Exception e) {
			closeSocket();
			app.writeToLog("initializeSocket() Exception:" + e.getMessage());
		}
	}

	public void setStopFlag(boolean stopFlag) {
		this.stopFlag = stopFlag;
	}

	/**
	 * Reports only whether Android has an active, connected network, not whether the DOST server
	 * can be reached.
	 */
	protected boolean checkOnline() {
		ConnectivityManager conMgr = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("DOST_Server")) {
			this.host = sharedPreferences.getString("DOST_Server", "203.0.113.10");
			mConnectionDataChanged = true;
		} else if (key.equals("DOST_Port")) {
			try {
				this.port = Integer.parseInt(sharedPreferences.getString("DOST_Port", "5542"));
			} catch (NumberFormatException e) {
				this.port = 5542;
			}
			mConnectionDataChanged = true;
		} else if (key.equals("DOST_SendEvery")) {
			try {
				this.sendEvery = Integer.parseInt(sharedPreferences.getString("DOST_SendEvery", "60"));
			} catch (NumberFormatException e) {
				this.sendEvery = 60;
			}
		}
	}

}
