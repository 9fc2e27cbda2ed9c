/*
 * Talks to the tracking server over a TCP SocketChannel on a repeating timer. run only schedules
 * communicationLoop at the application's sleep interval. Each pass reconnects when needed, sends
 * any message the protocol has ready, optionally waits for and reads the server reply, and hands
 * received bytes to the protocol. The socket, the protocol and the application's connection status
 * are the shared state. Any status other than STATUS_CONNECTED, a missing socket or a protocol
 * timeout makes the next pass reopen the socket. Setting the stop flag ends the timer after the
 * current pass.
 */
package de.braranex.wiatrack.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.util.StringUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Thread responsible for communication with server. 
 *
 */
public class CommunicationRunnable implements Runnable {

	/**
	 * Codes compared with the application's connection status in communicationLoop.
	 */
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_DISCONNECTED = 2;
	public static final int STATUS_ERROR = 3;

    /**
     * Null until initializeSocket runs and again after shutdown; the loop treats null as a reason
     * to reconnect.
     */
    SocketChannel socketChannel = null;
	public String host = "203.0.113.10";
	public int port = 20385;
	private static final String TAG = "CommunicationThread";

	/**
	 * Checked after each pass; when set, the socket is closed and the timer cancelled.
	 */
	private boolean stopFlag = false;
	Protocol protocol = null;
	
	WiatrackApplication app = null;

	/** Default size of ByteBuffer */
	public static final int DEFAULT_BUFFER_SIZE = 0xffff;

	private Timer loopTimer;
	private TimerTask looperTask;
	/**
	 * Milliseconds to wait after sending before reading, when the protocol expects a reply.
	 */
	private static final int TIME_TO_ANSWER = 2000;
	
	public CommunicationRunnable(WiatrackApplication app, Protocol protocol) {
		this.app = app;
		this.protocol = protocol;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());

		// Stored settings override the application defaults; an unparsable Port string is logged
		// and falls back to the default port.
		host = settings.getString("Server", app.getDefaultServer());
		int defaultPort = app.getDefaultPort();
		String s_port = settings.getString("Port", ""+defaultPort);
		try {
			port = Integer.parseInt(s_port);
		}
		catch (NumberFormatException e) {
			app.writeToLog("Can't parse port: \""+s_port+"\". Setting port to default value:"+defaultPort); 
			port = defaultPort;
		}

	}

	@Override
	public void run() {
		
		loopTimer = new Timer();
		
		looperTask = new TimerTask() {
			
			@Override
			public void run() {
				// Lowers the priority of the timer thread; this is set again on each pass.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				
				communicationLoop();
			}
		};
	
		// Fixed-delay schedule that starts immediately. Timer runs every pass on its single
		// thread, so passes never overlap.
		loopTimer.schedule(looperTask, 0, app.getMillisToSleep());
	}
	
	private void communicationLoop() {
		try {
			// Read before the reconnect check so that a timeout reported by the protocol forces a
			// fresh socket.
			boolean timeout = protocol.isSocketTimeout();
			// The code reconnects when there is no socket, when the socket is not connected, when
			// the application status is not connected, or when the protocol reports a timeout. The
			// old socket is closed first.
			if (socketChannel == null || !socketChannel.isConnected()			
					|| app.getConnectionStatus() != STATUS_CONNECTED || timeout) {				
				shutdown();
				initializeSocket();
				// Protocol state is reset after every reconnect attempt, including one whose
				// connect failed.
				protocol.initialize();
			}
			
			// A failed connect leaves the channel missing or unconnected, which leads to the error
			// branch below.
			if (this.socketChannel != null && this.socketChannel.isConnected() && this.socketChannel.isOpen()) {
				boolean hasMessageToSend = false;

				// Send messages to server if any is waiting
				byte[] message = protocol.getMessageToSend();
				if (message != null && message.length > 0) {
					hasMessageToSend = true;
				}

				if (hasMessageToSend) {
					// Send position
					sendMessage(message);

					// Send dummy cello message for checking the health of
					// connection, if the protocol provides one.
					byte[] celloHealthCheckMessage = protocol.getDummyCelloMessage();
					if (celloHealthCheckMessage != null) {
						sendMessage(celloHealthCheckMessage);						
					}

					if (protocol.needsReply()) {
						// Sleep so that server has time to reply
						Thread.sleep(TIME_TO_ANSWER);
					}
				}
				if (protocol.canReceiveMessagesFromServer()) {

					// Receive server replies if any are sent

					boolean isServerReplyExpected = true;
					// Example: after sending to a protocol that needs a reply, a reply is expected
					// and an empty read counts as an error; in every other case an empty read is
					// ignored.
					if (!(hasMessageToSend && protocol.needsReply())) {
						isServerReplyExpected = false;
					}
					receiveMessage(isServerReplyExpected);
				}
			}
			else {
				app.writeToLog("Socket was not initalized. It should be better next time :-)");
				protocol.handleCommunicationError();
				app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
				
			}
			
		}
		catch (Exception e) {
			Log.d(TAG, "InterruptedException: " + e.getMessage());
			app.writeToLog("InterruptedException: " + e.getMessage());			
		}

		if (stopFlag) {
			shutdown();
			if (loopTimer != null) {
				loopTimer.cancel();
			}
		}
	}
	
	private void receiveMessage(boolean isServerReplyExpected) {
		
		app.writeToLog("Read from input stream...");

		// Must clear previous data!
		ByteBuffer dst = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
		dst.clear();

		try {
			// Can return -1
			int readLength = socketChannel.read(dst);
			app.writeToLog("Read " + readLength + " bytes");

			// The channel is non-blocking, so 0 means nothing has arrived yet.
			if (readLength > 0) {
				
				byte[] byteArray = new byte[readLength];
				System.arraycopy(dst.array(), 0, byteArray, 0, readLength);

				String serverResponse = new String(byteArray);
				// The logged text stops at the first zero byte; the full bytes are also logged in
				// hex.
				int firstZeroIndex = serverResponse.indexOf(0);	
				
				if (firstZeroIndex != -1) {
					serverResponse = serverResponse.substring(0, firstZeroIndex);
				}
				
				app.writeToLog("serverResponse=\"" + serverResponse + "\"");
				String hexString = StringUtil.getHexString(byteArray);
				app.writeToLog("serverResponse(hex)=\"" + hexString + "\"");
			}
			else if (isServerReplyExpected || readLength < 0) {
				
				app.writeToLog("PROTOCOL ERROR. No server reply received. socketChannel.socket():"
						+ socketChannel.socket());
				protocol.handleCommunicationError();
				app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
				
				shutdown();
				return;
			}

			if (readLength > 0) {
				// Rewinds so the received bytes can be copied out of the buffer for the protocol.
				dst.position(0);
				byte[] b = new byte[readLength];
				dst.get(b, 0, readLength);
				protocol.parseAnswer(b);
			}

		} catch (IOException e) {
			app.writeToLog("receiveMessage() IOException: " + e.getMessage());
			protocol.handleCommunicationError();
			app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
		}
		
		
	}

	private void sendMessage(byte[] message) {
		app.writeToLog("Writing message to the output stream...");
		ByteBuffer bb = ByteBuffer.wrap(message);
		int len = 0;
		try {

			// A non-blocking write may accept only part of the buffer, so this loops until every
			// byte has been written.
			while (true) {
				if (bb.hasRemaining()) {
					len = len + socketChannel.write(bb);
				} else {
					break;
				}
			}
			app.writeToLog("Written " + len + " bytes of " + message.length);
			// Only runs once the whole message has been written.
			protocol.handleMessageSent();
			
		} catch (IOException e) {
			app.writeToLog("sendMessage() IOException:" + e.getMessage());
			protocol.handleCommunicationError();
			app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
		}
		
		

	}

	/**
	 * If close throws, the failure is logged and socketChannel keeps its old reference.
	 */
	private void shutdown() {
		try {
			if (socketChannel != null) {
				socketChannel.close();
				socketChannel = null;
			}			
		} catch (IOException e) {
			app.writeToLog("shutdown IOException:" + e.getMessage());
		}
	}

	private void initializeSocket() {
		try {
			app.writeToLog("CommunicationRunnable.initializeSocket() 1");
			
			InetSocketAddress addr = new InetSocketAddress(host, port);
			app.writeToLog("CommunicationRunnable.initializeSocket() 2");
			
			socketChannel = SocketChannel.open();
			app.writeToLog("CommunicationRunnable.initializeSocket() 3");
			
			// Connects in blocking mode with a 10000 ms timeout, then switches to non-blocking so
			// later reads return at once.
			socketChannel.socket().connect(addr, 10000);
			app.writeToLog("CommunicationRunnable.initializeSocket() 4");
			
			socketChannel.configureBlocking(false);
			app.writeToLog("CommunicationRunnable.initializeSocket() 5");
					
			// Reached only when every step succeeded; on IOException the status is left as it was.
			app.setConnectionStatus(WiatrackApplication.STATUS_CONNECTED);
			app.writeToLog("CommunicationRunnable.initializeSocket() 6");

		} catch (IOException e) {
			app.writeToLog("initializeSocket() IOException:" + e.getMessage());
		}
	}
	
	public boolean isStopFlag() {
		return stopFlag;
	}

	/**
	 * Takes effect at the end of the next timer pass.
	 */
	public void setStopFlag(boolean stopFlag) {
		this.stopFlag = stopFlag;
	}

}
