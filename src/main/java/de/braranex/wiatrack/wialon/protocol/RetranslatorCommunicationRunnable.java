/*
 * Runs a loop on its own thread that keeps a SocketChannel connected to the server and port read
 * from preferences, then sends location data through a WialonRetranslatorProtocol. On each pass it
 * reconnects if needed and re-initializes the protocol. It then takes the protocol's pending
 * batch, sends each location as a separate message, waits a fixed time and reads the reply, which
 * the protocol parses. Finally it sleeps for the configured interval. Connection status is shared
 * with the application object, and the loop ends through the stop flag or an interrupt.
 */
package de.braranex.wiatrack.wialon.protocol;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.wialon.model.WialonRetranslatorMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Vector;

public class RetranslatorCommunicationRunnable implements Runnable {
	private static final String TAG = "RetrnslatrCommRunnable";

	/**
	 * Capacity of the single reply buffer; each reply is taken from one read into it.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 65535;
	
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_DISCONNECTED = 2;
	public static final int STATUS_ERROR = 3;
	/**
	 * Вернулся 0, инициализация соекта прошла успешно.
	 */
	private static final int SOCKET_INIT_OK = 0;
	
	/**
	 * Вернулся -1, инициализация соекта не прошла по неизвестной причине.
	 */
	private static final int SOCKET_INIT_UNKNOWNEXCEPTION = -1;
	
	/**
	 * Вернулся -2, инициализация соекта не прошла по причине IOException.
	 */
	private static final int SOCKET_INIT_IOEXCEPTION = -2;
	
	/**
	 * Вернулся -4, инициализация соекта не прошла по причине UnresolvedAddressException.
	 */
	private static final int SOCKET_INIT_UNRESOLVEDADDRESSEXCEPTION = -4;
	/**
	 * Wait in milliseconds between writing a message and reading its reply; SLEEPFORMILLIS carries
	 * the same value.
	 */
	private static final int TIME_TO_ANSWER = 3000;
	public static final long SLEEPFORMILLIS = TIME_TO_ANSWER;
    SocketChannel socketChannel = null;
    public String host = "193.193.165.165";
    public int port = 20163;
    private ByteBuffer readBuffer;
    /**
     * Seconds between passes of the run loop. For example, 60 gives a 60000 ms sleep.
     */
    int sendEvery = 60;
    /**
     * Checked once per pass, just before the sleep. If set during the sleep, it takes effect after
     * the next pass.
     */
    private boolean stopFlag = false;
    WialonRetranslatorProtocol protocol = null;
    WiatrackApplication app = null;

    public RetranslatorCommunicationRunnable(WiatrackApplication currentApplication, Protocol currentProtocol)
    {
    	app = currentApplication;
        // The cast means only a WialonRetranslatorProtocol can be passed; any other Protocol
        // throws ClassCastException here.
        protocol = (WialonRetranslatorProtocol)currentProtocol;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(currentApplication.getApplicationContext());
        host = settings.getString("Server", "193.193.165.165");
        try
        {
        	String portStr = settings.getString("Port", "20163");
        	// A non-numeric "Port" value falls back to the default port; the number is not
        	// range-checked.
        	port = Integer.parseInt(portStr);
        }
        catch(NumberFormatException nfe)
        {
        	port = 20163;
        }
        readBuffer = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
        try
        {
        	String sendEveryStr = settings.getString("SendEvery", "60");
        	// A non-numeric "SendEvery" value falls back to 60 seconds.
        	sendEvery = Integer.parseInt(sendEveryStr);
        }
        catch(NumberFormatException nfe)
        {
        	sendEvery = 60;
        }
    }

	public void run() {
        try
        {
	        for(;;)
	        {
	        	// Reconnects when there is no channel, when the channel is not connected, or when
	        	// the application no longer reports a connected state.
	        	if (socketChannel == null || socketChannel.isConnected() == false || app.getConnectionStatus() != STATUS_CONNECTED)
	        	{
	        		// the channel given up on is closed before a new one takes its place
	        		shutdown();
	        		int connectResult = initializeSocket();
	        		// An unresolvable host is treated as final: the loop ends after this pass and
	        		// the status is set to error.
	        		if (connectResult == SOCKET_INIT_UNRESOLVEDADDRESSEXCEPTION)
	        		{
						stopFlag = true;
						app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
	        		} else if (connectResult == SOCKET_INIT_OK) {
	        			app.setConnectionStatus(WiatrackApplication.STATUS_CONNECTED);
	        		}
	        		// The protocol is re-initialized after every reconnect attempt, whether or not
	        		// it succeeded.
	        		protocol.initialize();
	        	}
	
	        	if (socketChannel != null && socketChannel.isConnected() && socketChannel.isOpen())
	        	{
	        		// send each location message as a single message
	        		WialonRetranslatorMessage wialonPosMessage = protocol.getLocationMessages();
	                boolean haveNewMessages = false;
	                if (wialonPosMessage != null && wialonPosMessage.getLocations().size() > 0)
	                	haveNewMessages = true;
	
	                if (haveNewMessages == true) {
	                	sendLocations(wialonPosMessage);
	                }
	        	} else {
	        		app.writeToLog("Socket was not initalized. It should be better next time :-)");
	        		protocol.handleCommunicationError();
	        		app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
	        	}
	        	
	    		if (stopFlag) {
	    			shutdown();
	    			return;
	    		}
	        	
	    		// Integer milliseconds computed from seconds.
	    		Thread.sleep(sendEvery*1000);
	        }
        } catch (InterruptedException e) {
        	Log.d(TAG, "InterruptedException: " + e.getMessage());
        	app.writeToLog("InterruptedException: " + e.getMessage());
        	shutdown();
		}
	}

	/**
	 * Each location goes out as its own message: it is added, sent, its reply is read, then it is
	 * cleared so the next message does not repeat it. Once all have gone the protocol is told, so
	 * the batch is not read again. An IOException abandons the rest of the batch and marks the
	 * connection as failed.
	 */
	private void sendLocations(WialonRetranslatorMessage wialonPosMessage) throws InterruptedException {
		Vector<WiaTrackerLocation> locations = wialonPosMessage.getLocations();
		// One reusable message that holds a single location at a time.
		WialonRetranslatorMessage locationMessage = new WialonRetranslatorMessage();
		try {
			for (WiaTrackerLocation wiaTrackerLocation : locations) {
				locationMessage.addLocation(wiaTrackerLocation);
        		String stringMessage = locationMessage.toString();
        		app.writeToLog("Sending message (string): " + stringMessage);
        		byte[] message = locationMessage.getBytes();
        		String hexMessage = WialonRetranslatorMessage.bytesToHex(message);
        		app.writeToLog("Sending message (hex): " + hexMessage);
				sendMessage(message);
				
				// The channel is non-blocking, so a read returns at once with whatever has
				// arrived. This pause gives the server time to reply.
				Thread.sleep(SLEEPFORMILLIS);
			
				// read reply from retranslator
				receiveMessage(true);
				
				locationMessage.clearLocations();
			}
			protocol.handleMessageSent();
		} catch (IOException e) {
    		protocol.handleCommunicationError();
    		app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
		}
	}
	
	/**
	 * Makes one read into the cleared buffer. A return of 0 (nothing yet) or -1 (end of stream)
	 * counts as no reply. Otherwise exactly bytesRead bytes are copied out and passed to
	 * protocol.parseAnswer.
	 */
	private void receiveMessage(boolean replyNeeded) throws IOException {
		app.writeToLog("Read from input stream...");
		((Buffer) readBuffer).clear();
		int bytesRead = socketChannel.read(readBuffer);
		app.writeToLog("Read " + bytesRead + "bytes");
		if (bytesRead > 0)
		{
			// The string is built only for the log, and it is cut at the first zero byte.
			String serverResponse = new String(readBuffer.array());
			// cut string to where 0 char occours
			serverResponse = serverResponse.substring(0, serverResponse.indexOf(0x00));
			app.writeToLog("serverResponse=\"" + serverResponse + "\"");
		}
		else if (replyNeeded)
		{
			app.writeToLog("PROTOCOL ERROR. No server reply received.");
			throw new IOException("PROTOCOL ERROR. No server reply received.");
		}
		
		if (bytesRead > 0)
		{
	        byte[] answBuf = new byte[bytesRead];
	        ((Buffer) readBuffer).position(0);
	        // The read left the position at bytesRead, so it is reset to 0 first so that get
	        // copies the reply from its start.
	        readBuffer.get(answBuf, 0, bytesRead);
			protocol.parseAnswer(answBuf);
		}
	}
	
	private void sendMessage(byte[] message) throws IOException {
		app.writeToLog("Writing message to the output stream...");
		ByteBuffer byteBuffer = ByteBuffer.wrap(message);
		int writtenBytes = 0;
		// A non-blocking write may send only part of the buffer or nothing, so writing repeats
		// until every byte is out.
		while(byteBuffer.hasRemaining())
		{
		    writtenBytes += socketChannel.write(byteBuffer);
		}
		app.writeToLog("Written " + writtenBytes + " bytes of " + message.length);
	}

	/**
	 * Shows its string as a long toast: doInBackground passes the first parameter through, and
	 * onPostExecute shows it on the main thread.
	 */
	private class ToastMessageTask extends AsyncTask<String,String,String> {
		String toastMessage;
		@Override
		protected String doInBackground(String... params) {
			toastMessage = params[0];
			return toastMessage;
		}
		
		protected void OnProgressUpdate(String... values) 
		{
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			Toast.makeText(app, result, Toast.LENGTH_LONG).show();
		}
	}
	
	public boolean isStopFlag() {
		return stopFlag;
	}

	public void setStopFlag(boolean stopFlag) {
		this.stopFlag = stopFlag;
	}
	
	/**
	 * Closes the channel but keeps the reference; an IOException on close is logged and swallowed.
	 */
	private void shutdown()
	{
		try {
			if (socketChannel != null)
				socketChannel.close();
		} catch (IOException e) {
			app.writeToLog("shutdown IOException:" + e.getMessage());
		}
	}
	
	/**
	 * SocketChannel.open with an address connects in blocking mode, and only then is the channel
	 * switched to non-blocking. UnresolvedAddressException is unchecked, so it needs its own catch
	 * to get its own return code.
	 */
	private int initializeSocket( ) {
        // Устанавливаем соединение
        try {
            socketChannel = SocketChannel.open( new InetSocketAddress( host, port ) );
            socketChannel.configureBlocking(false);
            return SOCKET_INIT_OK;
        } catch(IOException e) {
    		app.writeToLog("initializeSocket() IOException:" + e.getMessage());
        	return SOCKET_INIT_IOEXCEPTION;
        }
        catch(UnresolvedAddressException e)
        {
    		app.writeToLog("initializeSocket() UnresolvedAddressException:" + e.getMessage());
        	
        	return SOCKET_INIT_UNRESOLVEDADDRESSEXCEPTION;
        }
        catch(Exception e)
        {
    		app.writeToLog("initializeSocket() Exception:" + e.getMessage());
        	return SOCKET_INIT_UNKNOWNEXCEPTION;
        }
    }

}
