/*
 * Runs on its own thread as the sender loop for the DOST protocol. On each pass it reconnects a
 * TCP SocketChannel when needed, asks the protocol for the next message and writes it. It then
 * reports success or failure back to the protocol and to the application's connection status.
 * Server, port and the idle interval are read from shared preferences at construction. The loop
 * ends on the stop flag or on interruption, and closes the socket either way.
 */
package de.braranex.wiatrack.traccar.protocol.dost;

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

public class DOSTCommunicationRunnable implements Runnable{

	private static final String TAG = "DOSTCommRunnable";
	/**
	 * Pause in milliseconds after a pass whose sent flag stayed true, before the next message is
	 * fetched.
	 */
	private static final int TIME_TO_ANSWER = 500;
	public static final int DEFAULT_BUFFER_SIZE = 0xFFFF;
	public static final long SLEEPFORMILLIS = 5000;// 5 seconds
	
	SocketChannel socketChannel			= null;
	
	public String host 					= "203.0.113.10";
	public int    port					= 20163;
	
	public static final int STATUS_UNKNOWN 		= 0;
	public static final int STATUS_CONNECTED 	= 1;
	public static final int STATUS_DISCONNECTED	= 2;
    public static final int STATUS_ERROR 		= 3;
	
	/**
	 * Written by setStopFlag from another thread and read once per pass; volatile makes that write
	 * visible to the loop thread. A stop set during a sleep takes effect only after the sleep
	 * ends.
	 */
	private volatile boolean  stopFlag 		= false; 
	
	
	DOSTProtocol protocol					= null;
	WiatrackApplication app					= null;
	
	/**
	 * Idle interval in seconds; it is multiplied by 1000 for Thread.sleep, so the default 60 waits
	 * 60000 ms.
	 */
	private int sendEvery 					= 60;
	
	public DOSTCommunicationRunnable(WiatrackApplication pApp, Protocol pProtocol) 
	{ 
		this.app = pApp;
		this.protocol = (DOSTProtocol)pProtocol;

		//reading preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());

		host = prefs.getString("Server", "demo.traccar.org");
        // Preferences are stored as strings, so port and interval are parsed; a non-numeric value
        // such as "abc" falls back to 5005 or 60.
        try
		{
			port	= Integer.parseInt(prefs.getString("Port", "5005"));
		}
		catch (NumberFormatException e) 
		{
			port	= 5005;
		}
        try
		{
			sendEvery	= Integer.parseInt(prefs.getString("SendEvery", "60"));
		}
		catch (NumberFormatException e)
		{
			sendEvery	= 60;
		}
	}	
	
	@Override
	public void run() 
	{
		boolean online = false;
		
		try 
		{
			while(true)
			{
				// a failed connection attempt also counts as "sent" so the loop retries quickly
				boolean sent = true;

				// Reconnects when there is no channel, the channel is not connected, or the
				// application reports any status other than connected, for example after an
				// earlier send error.
				if (socketChannel == null || !socketChannel.isConnected() || app.getConnectionStatus() != STATUS_CONNECTED)
				{
					online = checkOnline();
					if (online)
					{
						initializeSocket();
						// Status is set to connected even if initializeSocket failed; in that case
						// socketChannel is null, so the else branch below resets it to error in
						// the same pass.
						app.setConnectionStatus(WiatrackApplication.STATUS_CONNECTED);
						protocol.initialize();
					}	
				}

				if (socketChannel != null && socketChannel.isConnected() && socketChannel.isOpen()) 
				{

					byte[] bytesToSend = protocol.getMessageToSend();
					// Null means the protocol has no unsent location; sent becomes false and the
					// loop then waits the full sendEvery interval.
					sent = (bytesToSend != null);

					if (sent) 
					{
						try 
						{
							sendMessage(bytesToSend);
							// Reached only after every byte is written, so the protocol marks its
							// pending location as sent only on a complete write.
							protocol.handleMessageSent();
						}
						catch (IOException e) 
						{
							// The pending location is not marked as sent, so after reconnecting
							// the same location is fetched again.
							protocol.handleCommunicationError();
							app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
							closeSocket();
						}
					}
				}
				else 
				{
					app.writeToLog("Socket was not initalized. It should be better next time :-)");
					protocol.handleCommunicationError();
					app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
					closeSocket();							
					// Online but without a socket, this sleep is skipped and only the 500 ms pause
					// follows, so the connection is retried quickly; offline with the default, the
					// wait is 60 s plus 500 ms.
					if (!online)
						Thread.sleep(sendEvery * 1000);
				}

				// Checked after the send and before sleeping, so a message already fetched is
				// written before the loop exits.
				if (stopFlag)
				{
					shutdown();
					break;
				}
	
				if (sent)
					Thread.sleep(TIME_TO_ANSWER);
				else
					Thread.sleep(sendEvery * 1000);
			}
		} 
		catch (InterruptedException e)
		{
			Log.d(TAG, "InterruptedException: " + e.getMessage());
			app.writeToLog("InterruptedException: " + e.getMessage());
			shutdown();
		}
	}
	
	
	private void sendMessage(byte[] msg) throws IOException 
	{
		app.writeToLog("Writing message to the output stream: " + new String(msg));
		
		ByteBuffer buf = ByteBuffer.wrap(msg);
	    int to_write = msg.length;
	    int written = 0;
	    // The channel is non-blocking, so one write may take only part of the buffer; the loop
	    // repeats immediately until the buffer is drained.
	    while (buf.hasRemaining()) 
	    {
	        written += socketChannel.write(buf);
	    }
		app.writeToLog("Written " + written + " bytes of " + to_write);
	}
	
	private void shutdown()
	{
		closeSocket();		
	}	
	
	private void closeSocket()
	{
		try
		{
			// The finally block nulls the field even if close throws, so the next pass takes the
			// reconnect branch.
			if(socketChannel!=null)
				socketChannel.close();
		}
		catch(Exception e)
		{
			app.writeToLog("Exception on socket close:"+e.getMessage());		
		}
		finally { socketChannel = null; }
	}
	
	private void initializeSocket()
	{
		try
		{
			// open connects in blocking mode, so this call waits for the TCP handshake; only
			// afterwards is the channel switched to non-blocking for writes.
			socketChannel = SocketChannel.open(new InetSocketAddress(host, port));
			socketChannel.configureBlocking(false);
		} 
		catch (Exception e)
		{
			// Any failure, such as an unresolved host or a refused connection, leaves
			// socketChannel null.
			closeSocket();
			app.writeToLog("initializeSocket() Exception:"+e.getMessage());
		}
	}
	
	public void setStopFlag(boolean val) 
	{
		stopFlag = val;
	}
	

	/*
	 * function to find out if the Android Phone is connected to the Internet
	 */
	protected boolean checkOnline() 
	{
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null
		// otherwise check if we are connected
		if (networkInfo != null && networkInfo.isConnected()) 
		{
		    return true;
		} 
		return false;
	}	
}
