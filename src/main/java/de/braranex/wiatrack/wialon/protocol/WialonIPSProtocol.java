/*
 * Implements a line-based tracker protocol in which every packet starts with a #X# type prefix and
 * ends in CR LF. The Protocol methods form one cycle: getMessageToSend picks the next packet by
 * priority and records its prefix in pendingMessage and the expected reply in one of two slots.
 * handleMessageSent stamps send times from pendingMessage. parseAnswer splits the server bytes
 * into lines and clears the matching slot, while timeouts or handleCommunicationError clear slots
 * when no reply comes. Locations go through saveLocation into the database and the trace file, are
 * sent in batches of up to fifteen, and are marked sent only when acknowledged. Images are
 * re-encoded as JPEG and sent in chunks whose size shrinks when a first chunk fails.
 */
package de.braranex.wiatrack.wialon.protocol;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.CommunicationRunnable;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.util.StringUtil;
import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.model.WialonIPSMessage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Outgoing prefixes pair with #A..# reply prefixes that parseChunk matches with startsWith; #QI#
 * and #UC# arrive only from the server.
 */
public class WialonIPSProtocol implements Protocol {

	/**
	 * Intent extra key under which sendBroadcast stores the rejection cause taken from the sixth
	 * character of a "#AL#0x" reply.
	 */
	public static final String LOGIN_REJECTION_CAUSE = "LOGIN_REJECTION_CAUSE";
	public static final int LOGINREJECTION_WRONGPASSWORD = 1;
	public static final int LOGINREJECTION_BUDGETEXCEEDED = 2;
	private static final String TAG = "WialonIPSProtocol";
	/**
	 * Action of the broadcast sent when the server rejects a login that carries a cause digit.
	 */
	public static final String ACTION_LOGIN_REJECTED = "de.braranex.wiatrack.wialon.ACTION_LOGIN_REJECTED";
	/**
	 * Written by saveLastKnownLocation in the service files directory on external storage,
	 * replacing any earlier content.
	 */
	public static final String LASTKNOWNLOCATION_FILE_NAME = "lastknownlocation.txt";
	public static final String MSG_LOGIN = "#L#";
	public static final String MSG_LOGIN_RE = "#AL#";
	public static final String MSG_PING = "#P#";
	public static final String MSG_PING_RE = "#AP#";
	public static final String MSG_DATA = "#D#";
	public static final String MSG_SHORTDATA = "#SD#";
	public static final String MSG_DATA_RE = "#AD#";
	public static final String MSG_SHORTDATA_RE = "#ASD#";
	public static final String MSG_BLACKBOX = "#B#";
	public static final String MSG_BLACKBOX_RE = "#AB#";
	public static final String MSG_TEXTMESSAGE = "#M#";
	public static final String MSG_TEXTMESSAGE_RE = "#AM#";
	public static final String MSG_IMAGEREQUEST = "#QI#";
	public static final String MSG_CONFIGURATION = "#UC#";
	public static final String MSG_IMAGE = "#I#";
	public static final String MSG_IMAGE_RE = "#AI#";
	/**
	 * Initial value for the accepted count in parseBlackboxReply before the reply is parsed.
	 */
	public static final int NOTSET = -1;
	/**
	 * Status codes passed to updateTextMessage, which maps them to the sendingStatus stored for
	 * the message.
	 */
	public static final int COMMUNICATION_ERROR = 0;
	public static final int COMMUNICATION_SENT_SUCCESS = 1;
	public static final int	COMMUNICATION_ACK_RECEIVED = 2;	
	public static final int COMMUNICATION_NACK_RECEIVED = 3;	
	
	public static final int STATUS_NONE = 0;
	public static final int STATUS_LOGGEDIN = 1;
	/**
	 * Chunk sizes in bytes; decreaseChunkSize steps only through the default (50K), 40K, 30K, 25K,
	 * 20K, 18K, 15K, 13K, 10K and 5K.
	 */
	public static final int IMAGE_CHUNK_SIZE_256 = 256; 
	public static final int IMAGE_CHUNK_SIZE_512 = 512; // 0.5 KB
	public static final int IMAGE_CHUNK_SIZE_1K = 1024; // 1 KB
	public static final int IMAGE_CHUNK_SIZE_128 = 128;
	/**
	 * 512 * 10 = 5120 bytes, the smallest size decreaseChunkSize reaches.
	 */
	public static final int IMAGE_CHUNK_SIZE_5K = 512*10; //5K
	public static final int IMAGE_CHUNK_SIZE_10K = 1024*10; // 10 KB
	public static final int IMAGE_CHUNK_SIZE_13K = 1024*13; // 13 KB
	public static final int IMAGE_CHUNK_SIZE_15K = 1024*15; // 15 KB
	public static final int IMAGE_CHUNK_SIZE_18K = 1024*18; // 18 KB
	public static final int IMAGE_CHUNK_SIZE_20K = 1024*20; // 20 KB
	public static final int IMAGE_CHUNK_SIZE_21K = 1024*21; // 21 KB
	public static final int IMAGE_CHUNK_SIZE_23K = 1024*23; // 23 KB
	public static final int IMAGE_CHUNK_SIZE_25K = 1024*25; // 25K
	public static final int IMAGE_CHUNK_SIZE_30K = 1024*30; //30K
	public static final int IMAGE_CHUNK_SIZE_35K = 1024*35; //35K
	public static final int IMAGE_CHUNK_SIZE_40K = 1024*40; //40K
	public static final int IMAGE_CHUNK_SIZE_45K = 1024*45; //45K
	public static final int IMAGE_CHUNK_SIZE_50K = 1024*50; //50K
	public static final int IMAGE_CHUNK_SIZE_100K = 1024*100; // 100 KB
	public static final int IMAGE_CHUNK_SIZE_250K = 1024*250; // 250 KB
	public static final int IMAGE_CHUNK_SIZE_500K = 1024*500; // 500 KB
	/**
	 * 300000 ms is five minutes; a reply slot still set after this long is dropped so that sending
	 * can continue.
	 */
	public static final int WAITINGFORREPLY_TIMEOUT = 300000;
	/**
	 * 1024 * 50 = 51200 bytes; chunkSize is restored to this value after an image is fully
	 * acknowledged.
	 */
	public static final int DEFAULT_IMAGE_CHUNK_SIZE = IMAGE_CHUNK_SIZE_50K;
	/**
	 * 270000 ms is 4.5 minutes without any sent packet before a ping is built, just under
	 * WAITINGFORREPLY_TIMEOUT.
	 */
	public static final int DEFAULT_PROTOCOL_TIMEOUT = 270000;
	/**
	 * Cap on the rows fetchLocationsFromDB takes for one packet; the rest wait for later cycles.
	 */
	public static final int MAX_LOCATIONS_PER_BLACKBOX = 15;
	/**
	 * A copy-on-write list lets notifyListeners iterate while listeners are added or removed on
	 * other threads without a ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<ProtocolEventListener> protocolEventListener = 
		new CopyOnWriteArrayList<ProtocolEventListener>();
	
	/**
	 * Set only by initialize and read through isInitialized.
	 */
	private boolean initialized = false;
	/**
	 * Prefix of the packet last handed out; handleMessageSent reads it to decide which timestamps
	 * to update, then clears it.
	 */
	protected String pendingMessage = null;
	/**
	 * Set when more than MAX_LOCATIONS_PER_BLACKBOX rows are unsent, so the next cycle sends
	 * locations without waiting for sendEvery.
	 */
	private boolean haveMoreLocationsToSend=false;
	protected WiatrackApplication app = null; 
	protected boolean loggedIn = false;
	
	/**
	 * Expected reply prefix for login, ping and location packets; for a blackbox it includes the
	 * count, for example "#AB#15". While it is non-null, no new location or ping packet is built.
	 */
	protected String waitingForDataReply = null;
	/**
	 * Expected reply for a text message or image chunk; while it is set, no text or image packet
	 * is built, and the slot is cleared after WAITINGFORREPLY_TIMEOUT.
	 */
	protected String waitingForTextOrImageReply = null;
	/**
	 * True from the first chunk until resetImageFlags; it selects the chunk rewind path on
	 * timeouts and communication errors.
	 */
	private boolean sendingImage = false;
	/**
	 * True while chunks of the current image remain; getImageNextChunk clears it once the chunk it
	 * builds reaches the end of the data.
	 */
	private boolean sendNextImageChunk = false;
	

	/**
	 * It keeps a reduced value across chunks and images until an image is acknowledged as a whole.
	 */
	private int chunkSize = DEFAULT_IMAGE_CHUNK_SIZE; //size of image chunk to be sent to the server - In bytes

	/**
	 * Any send updates this; it drives the ping interval and the reply timeout in
	 * resetIfTimeoutReached, where 0 means nothing has been sent yet.
	 */
	private long lastMessageSentAt = 0L;
	
	/**
	 * Start of the location interval; it is also compared with WAITINGFORREPLY_TIMEOUT before the
	 * trace file position is rewound.
	 */
	private long lastLocationMessageSentAt = 0L;
	/**
	 * Used only to time out a pending text or image reply.
	 */
	private long lastTextMessageSentAt = 0L;
	protected String unitID = null;
	protected String unitPassword = null;
	/**
	 * Seconds between location packets, read from the "SendEvery" setting; the shutdown thread
	 * sets it to 0.
	 */
	int sendEvery = 60;
	int protocolTimeout = DEFAULT_PROTOCOL_TIMEOUT;
	/**
	 * Current read position in bytes within the trace file. It is reset to
	 * beforePos if the data read was not acknowledged, so that it is read again.
	 */
	long currentPos = 0;
	/**
	 * Trace file position confirmed by the last acknowledged location reply; parseChunk advances
	 * it to currentPos only after a positive reply.
	 */
	private long beforePos = 0;
	
	private CommunicationRunnable communicationRunnable = null;

	/**
	 * Database id of the message being sent, or -1 for none, in which case updateTextMessage does
	 * nothing.
	 */
	private long textMessageId = -1;
	
	/**
	 * Number of text messages still waiting to be sent.
	 */
	private int numOfNewTextMessagesToSend = 0;

	/**
	 * Never reassigned in this class, so locations are read from the database and
	 * fetchLocationsFromFile is not reached.
	 */
	private boolean useDBForLocations = true;

	/**
	 * -1 means the next getImageNextChunk call starts at chunk 0; otherwise that call advances it
	 * by one.
	 */
	private int currentChunkNo = -1;
	/**
	 * Last-chunk index announced in the image header; parseImageReply compares chunk
	 * acknowledgements with it.
	 */
	private int currentNumberOfChunks = -1;

	/**
	 * Set by init from "NoNewLocationsBehaviour"; at most one of this and mResendEmptyLocation is
	 * true.
	 */
	private boolean mResendLastLocation = false;
	private boolean mResendEmptyLocation = false;
	/**
	 * Last location fetched for sending; it is reused when no new location exists and is written
	 * to disk on shutdown.
	 */
	protected WiaTrackerLocation recentLocation;
	/**
	 * Output stream on trace.txt; in, br and fc read the same file, with fc used to set and save
	 * the read offset.
	 */
	FileOutputStream fos;
	public FileInputStream in;
	public BufferedReader br;
	public FileChannel fc;
	private int numOfLocationsSent;

	//holds the current date that the picture was taken in UTC format
	private String currentImageDate;
	//holds the current time that the picture was taken in UTC format
	private String currentImageTime;
	/**
	 * One-off location sent as a single data block in the next cycle that builds no text packet.
	 */
	WiaTrackerLocation locationRequested;
	/**
	 * Locations in the packet now awaiting a reply; markLocationsAsSent consumes and clears it.
	 */
	protected WialonIPSMessage locationsWaitingForAck;
	/**
	 * Starts true until init sets it to false; while it is true, getLocationMessages adds no
	 * filler location.
	 */
	protected boolean shuttingDown = true;

	/**
	 * Calls init, so constructing the protocol already starts a communication thread.
	 */
	public WialonIPSProtocol(WiatrackApplication app) {
		this.app = app;
		app.writeToLog("WialonIPS constructor");
		init();
	}

	/**
	 * Each call starts another CommunicationRunnable thread; reset stops the running one first.
	 */
	public void init() {
		SharedPreferences settings =
			PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
		try {
			// A non-numeric setting falls back to 60 seconds.
			sendEvery = Integer.parseInt(settings.getString("SendEvery", "60"));
		} catch (NumberFormatException e1) {
			 sendEvery = 60;
		}

		unitID = settings.getString("Id", "");
		unitPassword = settings.getString("UnitPassword", "");
		// An empty password becomes "NA", so the login packet always has a non-empty second field.
		if (unitPassword.length() == 0) {
			unitPassword = "NA";
		}
		// "1" resends the last location, "2" sends an empty location, and any other value sends
		// nothing when no new location exists.
		String sendNoNewLocations = settings.getString("NoNewLocationsBehaviour", "0");
		if ("1".equals(sendNoNewLocations)) {
			mResendEmptyLocation = false;
			mResendLastLocation = true;
		} else if ("2".equals(sendNoNewLocations)) {
			mResendEmptyLocation = true;
			mResendLastLocation = false;
		} else {
			// default
			mResendEmptyLocation = false;
			mResendLastLocation = false;
		}

		// Must be cleared before the thread starts, or getLocationMessages would never add a
		// filler location.
		shuttingDown = false;
		// Only streams that are still null are opened, so a repeated init reuses open files.
		openFiles();

		deleteOldSentLocations(settings);
		deleteOldTextMessages(settings);
		
		// Seeds the pending text counter from the database, so messages left from earlier are
		// sent.
		numOfNewTextMessagesToSend = app.getDbHelper().getNumOfSendingFromToday();
		
		// Each call creates a new runnable and thread; reset sets the stop flag on the old one
		// before calling here.
		communicationRunnable = new CommunicationRunnable(app, this);
		Thread t1 = new Thread(communicationRunnable);

		t1.start();
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void initialize() {
		loggedIn = false;
		initialized = true;
		notifyListeners(new ProtocolEvent(ProtocolEvent.TYPE_INITIALIZED, null));
	}
	
	/**
	 * Failures are only printed and leave the fields null; writeToHelperFile tries again to open
	 * fos later.
	 */
	public void openFiles() {
		if (fos == null) {
			try {
				// The output stream is opened first because creating it creates trace.txt, and
				// FileInputStream fails on a missing file. Opening it for writing empties the
				// file.
				fos = openHelperFile();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}			
		}

		if (in == null) {
			try {
				in = openHelperInput();
				// br reads lines and fc exposes the stream position, which fetchLocationsFromFile
				// sets from currentPos and saves back.
				br = new BufferedReader(new InputStreamReader(in));
				fc = in.getChannel();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}			
		}
	}

	/**
	 * init runs before the counters are reset, so the text counter seeded by init is then replaced
	 * by the 0-or-1 value from resetAllInternalFlagsAndCounters; loggedIn is left as it was.
	 */
	public void reset() {
		// init starts a new communication thread, so the running one is stopped first
		communicationRunnable.setStopFlag(true);
		init();
		resetAllInternalFlagsAndCounters();
	}

	/**
	 * Returns the packet to be sent. The decision what to send is according
	 * to the following priority
	 * 1. Login if not logged in
	 * 2. If we are in the middle of sending an image file
	 * 3. If we are sending a text message
	 * 4. If there are any positions to send according to the sendEvery parameter
	 * @see Protocol#getMessageToSend()
	 */
	@Override
	public byte[] getMessageToSend() {
		String packetToSent = null;
		
		//check if WAITINGFORREPLY_TIMEOUT reached
		long now = System.currentTimeMillis();
		
		// Until login succeeds nothing else is sent; if a login reply is pending, only the timeout
		// is checked, and after it the login packet is built again.
		if (!loggedIn) {
			if (MSG_LOGIN_RE.equals(waitingForDataReply)) {
				app.writeToLog("Not logged in. Waiting for server reply to login packet.");
				resetIfTimeoutReached(now);
				return null;
			}
			packetToSent = getLoginMessage();
			// The login prefix matches no branch in handleMessageSent, so only lastMessageSentAt
			// is updated for it.
			pendingMessage = MSG_LOGIN;
		} else {
			// Send a text or image message only if no reply to one is pending
			if (waitingForTextOrImageReply == null) {
				// A running image goes first and returns at once; the message is read again from
				// the database for each chunk, and null comes back if the image cannot be read.
				if (sendNextImageChunk) {
					pendingMessage = MSG_IMAGE;
					return getImageNextChunk(app.getDbHelper().get(textMessageId));					
				} else if (numOfNewTextMessagesToSend > 0) {
					// The counter only tells whether to look; the database supplies the first
					// unsent message, and if none is found the cycle goes on to locations.
					Message txtMsg = app.getDbHelper().getFirstUnsent();
					if (txtMsg != null) {
						if (txtMsg.isPureText()) {
							packetToSent = getTextMessage(txtMsg);
							pendingMessage = MSG_TEXTMESSAGE;
						} else {
							pendingMessage = MSG_IMAGE;
							textMessageId = txtMsg.getId();
							
							// -1 makes getImageNextChunk start at chunk 0 for this new image.
							currentChunkNo = -1; 
							sendNextImageChunk = true;
							return getImageNextChunk(txtMsg);
						}
					}
				}
			
				// Consumed once, in a cycle that built no text packet. It sets no reply slot and no
				// pendingMessage.
				if (packetToSent == null && locationRequested != null) {
					packetToSent = WialonIPSMessage.getDataBlockForLocation(locationRequested);
					locationRequested = null;
				}
			} else {
				
				// we're waiting for reply -- check timeout only
				if ((now - lastTextMessageSentAt) > WAITINGFORREPLY_TIMEOUT) {
					app.writeToLog("WAITINGFORREPLY_TIMEOUT reached.");

					if (sendingImage) {
						decrementChunkNo();
					}
					waitingForTextOrImageReply = null;
				}
				
			}

			// Locations and pings are considered only when this cycle built no text packet, even
			// while an image is waiting for its reply.
			if (packetToSent == null) {
				// A pending login, ping or location reply blocks new location packets; only its
				// timeout is checked.
				if (waitingForDataReply != null) {
					resetIfTimeoutReached(now);
				} else if (haveMoreLocationsToSend
						|| ((now - lastLocationMessageSentAt) > sendEvery * 1000L)) {
					packetToSent = getLocationMessages();
				} else if ((now - lastMessageSentAt) > protocolTimeout) {
					packetToSent = getPingMessage();
				}
			}

		}

		if (packetToSent == null) {
			app.writeToLog("Nothing to send.");
			return null;
		}

		notifyListeners(
			new ProtocolEvent(ProtocolEvent.TYPE_OUTGOING_MESSAGE, packetToSent));
		
		// getBytes uses the platform default charset.
		byte[] bToSent = packetToSent.getBytes();
		if (packetToSent.startsWith(MSG_LOGIN)) {
			// the login packet contains the unit password, don't write it to the log
			app.writeToLog("Sending login packet for unit \"" + unitID + "\"");
		} else {
			String hexString = StringUtil.getHexString(bToSent);
			app.writeToLog("Sending (hex)=\"" + hexString + "\"");
		}

		return bToSent;
	}


	/**
	 * No timeout applies before the first send. The reply slot is cleared after five minutes; if
	 * the last location packet is also that old, currentPos is rewound so that unacknowledged
	 * trace lines are read again.
	 */
	private void resetIfTimeoutReached(long now) {
		if (lastMessageSentAt != 0L
				&& ((now - lastMessageSentAt) > WAITINGFORREPLY_TIMEOUT)) {
			app.writeToLog("WAITINGFORREPLY_TIMEOUT reached. Reset waitingForDataReply");
			waitingForDataReply = null;

			if (lastLocationMessageSentAt != 0L
					&& ((now - lastLocationMessageSentAt) > WAITINGFORREPLY_TIMEOUT)) {
				app
						.writeToLog("WAITINGFORREPLY_TIMEOUT reached. Reset lastLocationMessageSentAt");
				app.writeToLog("Reply for location data not received. Reset current file position "
						+ currentPos + " to " + beforePos);
				currentPos = beforePos;
			}
		}
	}

	/**
	 * Returns with a byte array containing the next image chunk
	 * according to the currentChunkNo
	 */
	private byte[] getImageNextChunk(Message txtMessage) {
		// Chunks are numbered from 0; every call moves on by one, so callers rewind currentChunkNo
		// to resend a chunk.
		if (currentChunkNo == -1) {
			currentChunkNo = 0;
		} else {
			currentChunkNo++;
		}

		byte[] imageData = null;
		Uri fileUri = txtMessage.getImage();
		ContentResolver cr = app.getContentResolver();
		try {
			// The whole image is decoded and re-encoded on every chunk, and only this chunk's
			// slice is copied out.
			imageData = fetchImageAsByteArray(txtMessage, cr); 
		} catch (FileNotFoundException e1) {
			Log.d(TAG, "Can't send image:"+fileUri+". FileNotFoundException:" + e1.getMessage());
			return null;
		} catch (IOException e1) {
			Log.d(TAG, "Can't send image:"+fileUri+". IOException:" + e1.getMessage());
			return null;
		}
		
		// The last chunk may be shorter: for 120000 bytes and 51200-byte chunks, chunk 2 gets
		// min(120000 - 102400, 51200) = 17600 bytes.
		int bytesToSendThisTime = Math.min(
				imageData.length - currentChunkNo * chunkSize, chunkSize);

		// The division is done on integers before ceil, so 120000 / 51200 gives 2, which is the
		// index of the last chunk in that example; the log adds 1 for the chunk count.
		currentNumberOfChunks = (int)Math.ceil((double)(imageData.length/chunkSize));

		// The header is "#I#size;chunkNo;count;ddMMyy;HHmmss;name" plus CR LF, followed directly
		// by the raw JPEG slice.
		StringBuffer chunkHeader = new StringBuffer("");

		chunkHeader.append(MSG_IMAGE);
		chunkHeader.append(""+bytesToSendThisTime );
		chunkHeader.append(";");
		chunkHeader.append(""+currentChunkNo);
		chunkHeader.append(";");
		chunkHeader.append(""+currentNumberOfChunks);
		chunkHeader.append(";");
		// The date and time are cached on the first chunk and must be fetched before
		// fetchCurrentImageName, which reads the cached fields.
		chunkHeader.append(fetchCurrentImageDateUTC(txtMessage.getDate()));
		chunkHeader.append(";");
		chunkHeader.append((""+fetchCurrentImageTimeUTC(txtMessage.getDate())));
		chunkHeader.append(";");
		chunkHeader.append(""+fetchCurrentImageName());
		chunkHeader.append("\r\n");
		
		byte[] chunkHeaderBytes;
		try {
			// "UTF8" is a standard charset alias, so the fallback to the default charset is not
			// normally taken.
			chunkHeaderBytes = chunkHeader.toString().getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			chunkHeaderBytes = chunkHeader.toString().getBytes();
		}
		
		byte [] packet = new byte[chunkHeaderBytes.length+bytesToSendThisTime];
		System.arraycopy(chunkHeaderBytes, 0, packet, 0, chunkHeaderBytes.length);
		int sourcePos = currentChunkNo*chunkSize;
		System.arraycopy(imageData, sourcePos,
				packet, chunkHeaderBytes.length, bytesToSendThisTime);
		// The flag is cleared when this slice ends exactly at the end of the data, so no further
		// chunk is built for this image.
		if (imageData.length == currentChunkNo*chunkSize+bytesToSendThisTime) {
			sendNextImageChunk = false;
		}

		
		
		sendingImage = true;
		// Every chunk waits for an #AI# reply before the next one is sent.
		waitingForTextOrImageReply = MSG_IMAGE_RE;
		textMessageId = txtMessage.getId();
		
		Log.d(TAG, "Sending chunk "+currentChunkNo+" of "+(currentNumberOfChunks+1)
				+" (chunk size = "+chunkSize+" )");
		app.writeToLog("Sending " + chunkHeader.toString() 
				+ ". Bytes sent from "+sourcePos+" to "
				+ (sourcePos + bytesToSendThisTime - 1));
		app.writeToLog("Sending "+StringUtil.getHexString(packet));

		System.gc();
		return packet;
	}

	/**
	 * Decodes the content URI into a bitmap and re-compresses it as JPEG at quality 100, so the
	 * bytes sent are JPEG whatever the source format.
	 */
	private byte[] fetchImageAsByteArray(Message txtMessage, ContentResolver cr) throws FileNotFoundException, IOException {
		InputStream in = cr.openInputStream(txtMessage.getImage());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inDither = false;
		o.inPurgeable = true;
		o.inInputShareable = true;
		// A 32 KB scratch buffer for the decoder.
		o.inTempStorage = new byte[32768];
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, o);
		in.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Builds the picture file name to be sent as a field in the image
	 * packet - The image name follows the
	 * Picture_%DateUTC%_%TimeUTC% format
	 * @return the current image file name in a String
	 */
	private String fetchCurrentImageName() {
		return "Picture_" + currentImageDate + "_" + currentImageTime;
	}

	/**
	 * Returns the UTC date the picture was taken (ddMMyy), used as a field
	 * in the image packet and in the image name. The value is kept until the
	 * image flags are reset.
	 * @return the current date 
	 */
	private String fetchCurrentImageDateUTC(long pictureTaken) {
		// A fixed locale keeps the digits stable across device locales. For a timestamp of 0 the
		// result is "010170".
		if (currentImageDate == null) {
			SimpleDateFormat dateformatUTC = new SimpleDateFormat("ddMMyy", Locale.UK);
			dateformatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			currentImageDate = dateformatUTC.format(pictureTaken);
		}
		return currentImageDate; 
	}

	/**
	 * Returns the UTC time the picture was taken (HHmmss), used as a field
	 * in the image packet and in the image name. The value is kept until the
	 * image flags are reset.
	 * @return the current time in a String
	 */
	private String fetchCurrentImageTimeUTC(long pictureTaken) {
		// For a timestamp of 0 this gives "000000"; the cached value is shared by all chunks of
		// one image.
		if (currentImageTime == null) {
			SimpleDateFormat timeformatUTC = new SimpleDateFormat("HHmmss", Locale.UK);
			timeformatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			currentImageTime = timeformatUTC.format(pictureTaken);
		}
		return currentImageTime;
	}
		
	
	/**
	 * Builds "#M#" plus the message text and CR LF, then arms the text reply slot and records the
	 * id for status updates.
	 */
	private String getTextMessage(Message txtMessage) {
		StringBuffer packet = new StringBuffer();

		packet.append(MSG_TEXTMESSAGE).append(txtMessage.getMessageText());
		packet.append("\r\n");

 		waitingForTextOrImageReply = MSG_TEXTMESSAGE_RE;
 		textMessageId = txtMessage.getId();
		return packet.toString();
	}

	/**
	 * Builds "#P#" plus CR LF and waits for "#AP#"; pendingMessage is not set, so sending it only
	 * updates lastMessageSentAt.
	 */
	private String getPingMessage() {
		StringBuffer packet = new StringBuffer();

		packet.append(MSG_PING).append("\r\n");

		waitingForDataReply = MSG_PING_RE;
		return packet.toString();
	}

	private String getLocationMessages() {
		String packetToSent = null;
		long nowMls = System.currentTimeMillis();
		app.writeToLog("("+nowMls+")Creating new WialonIPSMessage...");
		// A fresh container replaces any batch still held; its rows are still unsent in the
		// database, so they can be fetched again.
		locationsWaitingForAck = new WialonIPSMessage();
		
		app.writeToLog("("+nowMls+")Created.");
		// The identifier is set statically on the message class, not on this instance.
		WialonIPSMessage.setIdentifier(unitID);
		app.writeToLog("("+nowMls+")Identifier set.");
		
		app.writeToLog("("+nowMls+") current position: "+currentPos);
		app.writeToLog("("+nowMls+") before position: "+beforePos);
		if (useDBForLocations) {
			fetchLocationsFromDB();
		} else {
			fetchLocationsFromFile(nowMls);
		}
		//If no new locations were fetched and we are not shutting down,
		//resend the last known location or an empty location,
		//depending on the settings
		if (!shuttingDown && locationsWaitingForAck.getLocationsSize() == 0) {
			if (mResendLastLocation) {
				// With nothing to resend, null is returned before any slot is set, so the interval
				// stays expired and the next cycle tries again.
				if (recentLocation == null) {
					return null;
				} 
				app.writeToLog("No new locations received. " +
						"Sending the old one with new timestamp.");
				resetRecentPositionBeforeSend(recentLocation);
				locationsWaitingForAck.addLocation(recentLocation);
			}
			if (mResendEmptyLocation) {
				app.writeToLog("No new locations received. " +
						"Sending the empty location with actual timestamp.");
				// A Location with an empty provider, flagged as default, that carries only the
				// current time and parameters.
				WiaTrackerLocation emptyLoc = new WiaTrackerLocation(new Location(""), (byte)0);
				emptyLoc.setDefaultLocation(true);
				resetRecentPositionBeforeSend(emptyLoc);
				locationsWaitingForAck.addLocation(emptyLoc);
			}
		}
 		// A single location goes as "#D#" or "#SD#", depending on whether the short format can
 		// hold it; its reply slot is "#AD#" or "#ASD#".
 		if (locationsWaitingForAck.getLocationsSize() == 1) {
			if (locationsWaitingForAck.getLocations().elementAt(0).isSimpleDataFormatEnough()) {
				waitingForDataReply = MSG_SHORTDATA_RE;
				pendingMessage = MSG_SHORTDATA;
			} else {
				waitingForDataReply = MSG_DATA_RE;
				pendingMessage = MSG_DATA;
			}
			packetToSent = locationsWaitingForAck.getDataBlockForFirstLocation();
		} else {
			// Any other count uses a blackbox, and the slot includes the count, for example
			// "#AB#15"; parseChunk checks only the prefix.
			waitingForDataReply = MSG_BLACKBOX_RE+locationsWaitingForAck.getLocationsSize();
			numOfLocationsSent = locationsWaitingForAck.getLocationsSize();
			pendingMessage = MSG_BLACKBOX;
			packetToSent = locationsWaitingForAck.getBlackboxForAllLocationsAsString();
		}
		
		return packetToSent;
	}

	/**
	 * Changes the given object in place, so recentLocation itself gets the new time and
	 * parameters.
	 */
	protected void resetRecentPositionBeforeSend(WiaTrackerLocation locationToReset) {
		locationToReset.setTime(System.currentTimeMillis());
		locationToReset.setParameters(null);
		locationToReset.addAllParameters(getCurrentParameters());
	}

	/**
	 * Reads every line from currentPos to the end of the trace file and advances currentPos after
	 * each parsed line; an I/O error rewinds to beforePos.
	 */
	private void fetchLocationsFromFile(long nowMls) {
		try {
			Vector<WiaTrackerLocation> allToSend = new Vector<WiaTrackerLocation>(); 
			fc.position(currentPos);
			while (true) {
				String sCurrentLine = br.readLine();
				if (sCurrentLine == null)
					break;
				WiaTrackerLocation d = WiaTrackerLocation.parse(sCurrentLine);
				allToSend.add(d);
				recentLocation = d;
				currentPos = fc.position();
				app.writeToLog("("+nowMls+")Position increased: "+currentPos);
			}
			
			locationsWaitingForAck.addAll(allToSend);
			
		} catch (IOException e) {
			currentPos = beforePos; 
		}
	}

	/**
	 * Fetching happens only after the previous batch was acknowledged or timed out; with 40 unsent
	 * rows, the cycles take 15, 15, then 10, and the flag stays set until the last of them.
	 */
	private void fetchLocationsFromDB() {
		Vector<WiaTrackerLocation> allToSend = new Vector<WiaTrackerLocation>(); 
		
		List<WiaTrackerLocation> lAll;
		//don't send more than MAX_LOCATIONS_PER_BLACKBOX locations at once
		if (app.getDbHelper().countUnsentLocations() > MAX_LOCATIONS_PER_BLACKBOX) {
			haveMoreLocationsToSend = true;
			lAll = app.getDbHelper().getUnsentLocations("" + MAX_LOCATIONS_PER_BLACKBOX);
		} else {
			haveMoreLocationsToSend = false;
			lAll = app.getDbHelper().getAllUnsentLocations();
		}

		for (WiaTrackerLocation d : lAll) {
			allToSend.add(d);
			recentLocation = d;
			app.writeToLog("Added location: (" + d.getTime() + ") " + 
					d.getLatitude() + " / " + d.getLongitude());
		}

		locationsWaitingForAck.addAll(allToSend);
		
		app.writeToLog("Added " + allToSend.size()+ " locations. " +
				"All locations contained in messagesToSend is now " 
				+ locationsWaitingForAck.getLocationsSize());
	}

	/**
	 * Builds "#L#unitID;password" plus CR LF and waits for "#AL#"; getMessageToSend keeps the
	 * password out of the log.
	 */
	protected String getLoginMessage() {
		StringBuffer packet = new StringBuffer();

		packet.append(MSG_LOGIN).append(unitID).append(";");
		packet.append(unitPassword).append("\r\n");

		waitingForDataReply = MSG_LOGIN_RE;
		return packet.toString();
	}
	
	
	/**
	 * Checks if it's:<br>
	 * 1. Acknowledge string from server for the post message<br>
	 * 2. A Configuration file from server<br>
	 * 3. A Text message from server
	 * @see Protocol#parseAnswer(byte[])
	 */
	@Override
	public void parseAnswer(byte[] serverReply) {
		String s = null;
		// A null reply is ignored without notifying listeners.
		if (serverReply == null) {
			return;
		}
		try {
			s = new String(serverReply, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (s == null) {
			return;
		}
		
		notifyListeners(new ProtocolEvent(ProtocolEvent.TYPE_INCOMING_MESSAGE, s));
		
		app.writeToLog("Parsing answer: " + s);

		// Text from the first NUL character on is dropped, for example trailing padding after
		// "#AP#"; a NUL at index 0 is not cut.
		if (s.indexOf(0) > 0) {
			s = s.substring(0, s.indexOf(0));
		}

		// Trailing empty strings are dropped by split, so a reply ending in CR LF gives no empty
		// last line.
		String[] answerLines = s.split("\r\n");
		for (int i = 0; i < answerLines.length; ) {
			String ans = answerLines[i];
			String nextAns = (i + 1 < answerLines.length) ? answerLines[i+1] : null;
			// The index is advanced before parsing, so nextAns is the line after the current one,
			// or null on the last line.
			i++;
			
			boolean stopParsing = parseChunk(ans, nextAns, s);
			if (stopParsing) break;
		}
	}

	/**
	 * 
	 * @param ans current chunk which is part of the full answer string.
	 * @param nextAns next chunk
	 * @param s full answer from server
	 * @return true if parsing should be stopped
	 */
	private boolean parseChunk(String ans, String nextAns, String s) {
		// A reply is acted on only when its slot expects that prefix; other replies of these kinds
		// are ignored.
		if (ans.startsWith(MSG_LOGIN_RE)) {
			if (MSG_LOGIN_RE.equals(waitingForDataReply)) {
				if (parseLoginReply(ans)) {
					waitingForDataReply = null;
					setLoggedIn(true);
				}
			}
		} else if (ans.startsWith(MSG_PING_RE)) {
			if (MSG_PING_RE.equals(waitingForDataReply)) {
				parsePingReply(ans);
			}
		} else if (ans.startsWith(MSG_SHORTDATA_RE)) {
			if (MSG_SHORTDATA_RE.equals(waitingForDataReply)) {
				if (parseDataReply(ans))
				{
					// A positive location reply commits the read position, so a later rewind does
					// not resend acknowledged trace lines.
					beforePos = currentPos;
				}
			}
		} else if (ans.startsWith(MSG_DATA_RE)) {
			if (MSG_DATA_RE.equals(waitingForDataReply)) {
				if (parseDataReply(ans))
				{
					beforePos = currentPos;
				}
			}
		} else if (ans.startsWith(MSG_BLACKBOX_RE)) {
			if ((waitingForDataReply != null)
					&& waitingForDataReply.startsWith(MSG_BLACKBOX_RE)) {
				if (parseBlackboxReply(ans)) {
					beforePos = currentPos;
				}
			}
		} else if (ans.startsWith(MSG_TEXTMESSAGE_RE)) {
			if (MSG_TEXTMESSAGE_RE.equals(waitingForTextOrImageReply)) {
				parseTextMessageReply(ans);
			}
		} else if (ans.startsWith(MSG_IMAGE_RE)) {
			if (MSG_IMAGE_RE.equals(waitingForTextOrImageReply)) {
				parseImageReply(ans);
			}
		} else if (ans.startsWith(MSG_CONFIGURATION)) {
			// The whole answer is passed because the configuration payload spans the following
			// lines; returning true stops those lines from being parsed as separate messages.
			parseConfigurationFile(ans, s);
			// stop the parsing -> in order not to parse the last chunk as a new Config file	
			return true;
		} else if (ans.startsWith(MSG_TEXTMESSAGE)) {
			parseTextMessage(ans);
		} else if (ans.startsWith(MSG_IMAGEREQUEST)) {
			notifyAboutImageRequest(ans);
		} else {
			// Any line without a known prefix, except an empty one, is stored and announced as an
			// incoming text message.
			parseCustomMessage(ans);
			Log.d(TAG, "Reply not recognized:" + ans);
		}
		return false;
	}
	
	/**
	 * Wraps the raw request line in a Message so that listeners can react to the server's image
	 * request.
	 */
	private void notifyAboutImageRequest(String msgTxt) {
		Message imgReq = new Message("", ""+msgTxt, System.currentTimeMillis(), 
				false, false, true, -1);
		imgReq.setStopMessage(false);
		notifyListeners(new ProtocolEvent(ProtocolEvent.TYPE_INCOMING_IMAGEREQUEST, imgReq));
	}
	
	/**
	 * Parses the Configuration File remote command received from server
	 * and updates phone configuration
	 */
	private boolean parseConfigurationFile(String ans, String s) {
		if (ans != null  && ans.startsWith(MSG_CONFIGURATION)) {
			app.writeToLog("Configuration file received: "
					+ ans);

			String payLoad = s;
			app.writeToLog("Configuration file payload: "+payLoad);
			boolean allowRemoteCfg = app.getPreferences().getBoolean("RemoteControl", false);
			if (allowRemoteCfg) {
				Properties p = WialonIPSMessageParser.readConfigProperties(payLoad, app);
				if (p != null && app.importPropertiesToPreferences(p)) {
					app.showConfigChangedNotification();
				}
			} else {
				app.showRemoteConfigNotAllowedNotification();
			}
			return true;
		} else {
			app.writeToLog("Configuration file could not be parsed = " + ans
					);
			return false;
		}
	}

	/**
	 * Parses the MSG_TEXTMESSAGE message received from server
	 * and stores it in the database
	 */
	private boolean parseTextMessage(String msgTxt) {
		if (msgTxt != null
				&& msgTxt.startsWith(MSG_TEXTMESSAGE)) {

			// remove '#M#' from the message text
			String payLoad = msgTxt.substring(MSG_TEXTMESSAGE.length());
			app.writeToLog("Text message received. Payload: " + payLoad);
			Log.d(getClass().getSimpleName(), "Text message received. Payload: " + payLoad);
			
			Message msg = WialonIPSMessageParser.parseTextMessage(payLoad);
			app.getDbHelper().insert(msg);
			
			notifyListeners(
					new ProtocolEvent(ProtocolEvent.TYPE_INCOMING_TEXTMESSAGE, msg));
			return true;
		} else {
			Log.d(getClass().getSimpleName(), "Text message could not be parsed = " + msgTxt);
			app.writeToLog("Text message could not be parsed = " + msgTxt
					);
			return false;
		}
	}

	/**
	 * Stores the whole unrecognised line as a text message payload.
	 */
	private boolean parseCustomMessage(String msgTxt) {
		if (msgTxt != null && msgTxt.length() > 0) {

			String payLoad = msgTxt;
			app.writeToLog("Custom message received. Payload: " + payLoad);
			
			Message msg = WialonIPSMessageParser.parseTextMessage(payLoad);
			app.getDbHelper().insert(msg);

			notifyListeners(
					new ProtocolEvent(ProtocolEvent.TYPE_INCOMING_TEXTMESSAGE, msg));
			return true;
		} else {
			Log.d(getClass().getSimpleName(), "Custom message could not be parsed = " + msgTxt);
			app.writeToLog("Custom message could not be parsed = " + msgTxt);
			return false;
		}
	}
	
	
	/**
	 * Parses the MSG_TEXTMESSAGE_RE message reply received from server
	 * and updates its status in the database
	 */
	private boolean parseTextMessageReply(String msgTxt) {
		if ((MSG_TEXTMESSAGE_RE + "1").equals(msgTxt)) {
			updateTextMessage(COMMUNICATION_ACK_RECEIVED);
			if (numOfNewTextMessagesToSend > 0) {
				numOfNewTextMessagesToSend--;
			}

			waitingForTextOrImageReply = null;
			app.writeToLog("The text message has been sent successfully");
			Log.d(getClass().getSimpleName(), "The text message has been sent successful.");
			return true;
		} else {
			updateTextMessage(COMMUNICATION_NACK_RECEIVED);
			app.writeToLog("Text message rejected. Server reply ="
					+ msgTxt);
			waitingForTextOrImageReply = null;
			return false;
		}
	}

	/**
	 * Parses the MSG_IMAGE message reply received from server
	 * and updates its status in the database
	 */
	private boolean parseImageReply(String msgTxt) {
		if ((MSG_IMAGE_RE + "1").equals(msgTxt)) {
			updateTextMessage(COMMUNICATION_ACK_RECEIVED);

			app.writeToLog("Server confirmed the receiving of the image. textMessageId="+textMessageId);
			textMessageId = -1;
			waitingForTextOrImageReply = null;
			app.writeToLog("resetting image flags(parseImageReply1)");
			//the image was sent successfully - restore chunk size to the default value
			chunkSize = DEFAULT_IMAGE_CHUNK_SIZE;
			resetImageFlags();

			
			app.writeToLog("Image successfully received. Server reply ="
					+ msgTxt);
			return true;
		} else if ((MSG_IMAGE_RE + "0").equals(msgTxt)) {
			// the server rejected the image, drop it
			updateTextMessage(COMMUNICATION_NACK_RECEIVED);
			textMessageId = -1;
			waitingForTextOrImageReply = null;
			app.writeToLog("resetting image flags(parseImageReply2)");
			resetImageFlags();
			app.writeToLog("Image rejected. Server reply =" + msgTxt);
			
			return false;
		} else if (msgTxt.matches("#AI#(\\d*);1") ) { // this image status is 1 for a successful chunk => send next chunk
			waitingForTextOrImageReply = null;
			Pattern p=Pattern.compile("#AI#(\\d*);1");
			Matcher m=p.matcher(msgTxt);
			
			if (m.matches() && m.groupCount() == 1) {
				int imgStatus = Integer.parseInt(m.group(1));
				// Last chunk acknowledged -> wait for the server's reply to the whole image
				if (imgStatus == currentNumberOfChunks) {
					waitingForTextOrImageReply = MSG_IMAGE_RE;

				}
			}
			app.writeToLog("Image chunk received successfully. Server reply ="
					+ msgTxt);
			
			return true;

		} else if (msgTxt.matches("#AI#(\\d*);0") ) { // this image status is 0 for a failed chunk => resend previous chunk
			waitingForTextOrImageReply = null;
			Pattern p=Pattern.compile("#AI#(\\d*);0");
			Matcher m=p.matcher(msgTxt);
			
			if (m.matches() && m.groupCount() == 1) {
				int imgStatus = Integer.parseInt(m.group(1));
				// decrement the chunk number in order to send it again
				currentChunkNo = imgStatus - 1;
				if (currentChunkNo < -1) {
					currentChunkNo = -1;
				}
				waitingForTextOrImageReply = null;


			}
			app.writeToLog("Image chunk rejected. Server reply ="
					+ msgTxt);
			return false;
		} else {
			// unknown reply
			app.writeToLog("Can't parse server reply. Server reply ="
					+ msgTxt);
			return false;
		}
	}

	/**
	 * The count after the 4-character prefix is the number of locations accepted. "#AB#12" for a
	 * batch of 15 marks the first 12 as sent, and the other 3 stay unsent for a later batch. An
	 * unparsable count marks nothing.
	 */
	private boolean parseBlackboxReply(String msgTxt) {
		if (msgTxt.startsWith(MSG_BLACKBOX_RE)) {
			int acceptedCount = NOTSET;
			try {
				acceptedCount = Integer.parseInt(msgTxt.substring(4));
			} catch (final Exception e) {
				// Don't mark positions as sent if
				// there was an error parsing server reply
				app.writeToLog("No locations accepted. Server reply ="
						+ msgTxt);
				waitingForDataReply = null;
				return false;
			}
			app.writeToLog(acceptedCount + " locations sent successfully");
			Log.d(getClass().getSimpleName(), "Data sent successful.");
			markLocationsAsSent(acceptedCount);
			waitingForDataReply = null;
			return true;
		} else {
			app.writeToLog("Data rejected. Server reply ="
					+ msgTxt);
			waitingForDataReply = null;
			return false;
		}
	}

	/**
	 * Marks the single location as sent only when the reply equals the armed slot plus "1"; a
	 * negative reply clears the slot, and the row stays unsent.
	 */
	private boolean parseDataReply(String msgTxt) {
		if ((MSG_SHORTDATA_RE + "1").equals(msgTxt)
				|| (MSG_DATA_RE + "1").equals(msgTxt)) {
			if (waitingForDataReply != null
					&& (waitingForDataReply + "1").equals(msgTxt)) {
				markLocationsAsSent(1);
				waitingForDataReply = null;
			}
			app.writeToLog("ONE location sent successfully");
			Log.d(getClass().getSimpleName(), "Data sent successful.");
			return true;
		} else {
			app.writeToLog("Data rejected0. Server reply ="
					+ msgTxt);
			waitingForDataReply = null;
			return false;
		}
	}

	private boolean parseLoginReply(String msgTxt) {
		// The reply is upper-cased before matching, so a lowercase prefix is also accepted.
		msgTxt = msgTxt.toUpperCase(Locale.getDefault());

		if (msgTxt.startsWith("#AL#1")) {
			// Login successful
			app.writeToLog("Login successful.");
			Log.d(getClass().getSimpleName(), "Login successful.");
			// A six-character reply carries one extra digit after "#AL#1", which is parsed and
			// logged.
			if (msgTxt.length() == 6) { // a sixth character carries the
				// number of days remaining
				int days = 9; //in case of NumberFormatException
				String daysStr = msgTxt.substring(5);
				try {
					days = Integer.parseInt(daysStr);
				} catch (NumberFormatException e) {
					// in case of format error days is set 9
				}
				app.writeToLog("Days remaining:"
						+ (days>9? days : " 9 or more" ));
			}
			return true;
		} else if (msgTxt.startsWith("#AL#0")) { // failed login
			app.writeToLog("Login rejected. Server reply ="
					+ msgTxt);
			Log.d(getClass().getSimpleName(), "Login rejected. Server reply ="
					+ msgTxt);
			// For a reply such as "#AL#02", the digit 2 is broadcast as the cause and the service
			// is stopped; a non-digit falls back to cause 1.
			if (msgTxt.length() == 6) {
				String causeStr = msgTxt.substring(5);
				int cause = LOGINREJECTION_WRONGPASSWORD; //in case of NumberFormatException
				try {
					cause = Integer.parseInt(causeStr);
				} catch (NumberFormatException e) {
					// in case of format error cause is set LOGINREJECTION_WRONGPASSWORD
				}
				sendBroadcast(cause);
				app.stopService();
				app.writeToLog("Rejection cause: wrong password");
			}
		} else {
			app.writeToLog("Login rejected. Server reply ="
					+ msgTxt);
			Log.d(getClass().getSimpleName(), "Login rejected. Server reply ="
					+ msgTxt);
		}
		
		// Every rejection returns false, so parseChunk leaves "#AL#" in the slot and a new login
		// is sent only after WAITINGFORREPLY_TIMEOUT.
		return false;
	}

	/**
	 * Broadcasts ACTION_LOGIN_REJECTED with the cause code in the LOGIN_REJECTION_CAUSE extra.
	 */
	public void sendBroadcast(int cause) {
		Intent i = new Intent(ACTION_LOGIN_REJECTED);
		i.putExtra(LOGIN_REJECTION_CAUSE, cause);
		app.sendBroadcast(i);
	}

	/**
	 * Only the exact reply "#AP#" frees the slot; any other reply leaves it set until the timeout.
	 */
	private boolean parsePingReply(String msgTxt) {
		if (MSG_PING_RE.equals(msgTxt)) {
			waitingForDataReply = null;
			app.writeToLog("Ping successful");
			Log.d(getClass().getSimpleName(), "Ping successful.");
			return true;
		} else {
			app.writeToLog("Ping rejected. Server reply ="
					+ msgTxt);
			Log.d(getClass().getSimpleName(), "Ping rejected. Server reply ="
					+ msgTxt);
			return false;
		}
	}

	/**
	 * Opens trace.txt in the service files directory on external storage, creating the directories
	 * first; it throws if the file does not exist yet.
	 */
	private FileInputStream openHelperInput() throws FileNotFoundException {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/"+app.getServiceFilesDirectory();
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs(); // make directories
		}
		File f = new File(path + "/" + "trace" + ".txt");

		return new FileInputStream(f);
	}

	private FileOutputStream openHelperFile() throws FileNotFoundException {
		return openFile("trace.txt", false);
	}

	/**
	 * Creates the service files directory if needed and opens the named file in it for writing.
	 */
	private FileOutputStream openFile(String fileName, boolean append) throws FileNotFoundException {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/"+app.getServiceFilesDirectory();
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs(); // make directories
		}
		File f = new File(path + "/" + fileName);

		return new FileOutputStream(f, false);
	}

	
	/**
	 * Saves a location to the file trace.txt and, if enabled, to the database
	 * @see Protocol#saveLocation(WiaTrackerLocation)
	 */
	@Override
	public void saveLocation(WiaTrackerLocation location) {
		// The database, which the locations are sent from, comes first, so a failing file loses
		// no location.
		try {
			if (useDBForLocations) {
				app.getDbHelper().insertLocation(location);
			}
			writeToHelperFile(location);
			app.writeToLog("saveLocation() =" + location.toLogString());
		} catch (FileNotFoundException e1) {
			app.writeToLog("FileNotFoundException " + e1);
			e1.printStackTrace();
		} catch (IOException e) {
			app.writeToLog("IOException " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Opens the stream lazily if openFiles could not, and flushes after each location so that it
	 * reaches the file at once.
	 */
	void writeToHelperFile(WiaTrackerLocation location) throws IOException {
		if (fos == null) {
			fos = openHelperFile();
		}
		fos.write(location.toString().getBytes());
		fos.flush();
	}

	@Override
	public void shutdown() {
		shuttingDown = true;
		saveLastKnownLocation();
		Thread t1 = new Thread() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				sendEvery = 0;
				
				if (app.getBackgroundService() != null) {
					if (!app.getBackgroundService().isStopImmediately()) {
						try {
							Thread.sleep(3L*app.getMillisToSleep());
						} catch (InterruptedException e) {
							app.writeToLog("Interrupted during shutdown.");
						}
					}
				}
				communicationRunnable.setStopFlag(true);
				loggedIn = false;
			}
		};
		app.writeToLog("Start shutdown thread.");
		t1.start();
	}
	
	/**
	 * Overwrites lastknownlocation.txt with the latest location; an I/O error is only logged.
	 */
	private void saveLastKnownLocation() {
		if (recentLocation != null) {
			try {
				FileOutputStream lastKnownLocationFos = openFile(LASTKNOWNLOCATION_FILE_NAME, false);
				if (lastKnownLocationFos != null) {
					lastKnownLocationFos.write(recentLocation.toString().getBytes());
					lastKnownLocationFos.flush();
					lastKnownLocationFos.close();
				}
			} catch (IOException e) {
				app.writeToLog(e.getMessage());
			}
		}
	}

	private void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	private boolean isLoggedIn() {
		return loggedIn;
	}

	@Override
	public void handleCommunicationError() {
		app.writeToLog("Handle communication error #");
		if (sendingImage) {
			if (currentChunkNo == 0) {
				// the first chunk couldn't be sent -> reduce chunk size and try again
				decreaseChunkSize();				
			}
			decrementChunkNo();
		} else {
			app.writeToLog("resetting image flags(handleCommunicationError) #");
			resetImageFlags();
		}
		// Clears both reply slots and the file positions, and sets the current message to the
		// error status.
		resetAllInternalFlagsAndCounters();
		updateTextMessage(COMMUNICATION_ERROR);
		if (currentPos != beforePos) {
			app.writeToLog("Handle communication error. Reset current file position "
					+ currentPos + " to " + beforePos);
			currentPos = beforePos;
		}
	}

	/**
	 * Rewinds by one without going below -1, which means start at chunk 0.
	 */
	private void decrementChunkNo() {
		currentChunkNo--;
		if (currentChunkNo <= -1) {
			currentChunkNo = -1;
		}
	}

	/**
	 * Steps from 51200 to 40960 and so on down to 5120, where the size stays; a size not in the
	 * list is left unchanged.
	 */
	private void decreaseChunkSize() {
		// step down to the next smaller chunk size; the smallest one is kept
		int sizes[] = {DEFAULT_IMAGE_CHUNK_SIZE, IMAGE_CHUNK_SIZE_40K, IMAGE_CHUNK_SIZE_30K, 
									IMAGE_CHUNK_SIZE_25K, IMAGE_CHUNK_SIZE_20K, IMAGE_CHUNK_SIZE_18K, 
									IMAGE_CHUNK_SIZE_15K,IMAGE_CHUNK_SIZE_13K, IMAGE_CHUNK_SIZE_10K, 
									IMAGE_CHUNK_SIZE_5K}; 
		for (int i = 0; i < sizes.length; i++) {
			if (chunkSize == sizes[i]) {
				i++;
				if (i != sizes.length) {
					chunkSize = sizes[i];
				}
				break;
			}
		}
		
		app.writeToLog("Decreased chunk size to "+chunkSize+" bytes #");
	}

	@Override
	public void addProtocolEventListener(ProtocolEventListener listener) {
		if (!protocolEventListener.contains(listener)) {
			protocolEventListener.add(listener);
		}
	}

	@Override
	public void removeProtocolEventListener(ProtocolEventListener listener) {
		protocolEventListener.remove(listener);
	}
	
	/**
	 * Calls each listener synchronously on the caller's thread, over a snapshot of the list.
	 */
	public void notifyListeners(ProtocolEvent event) {
		for (ProtocolEventListener li :protocolEventListener) {
			if (li != null) {
				li.update(event);
			} else {
				System.currentTimeMillis();
			}
		}
	}
	
	@Override
	public void setHaveNewTextMessageToSend(boolean haveNewTextMessageToSend) {
		if (haveNewTextMessageToSend) {
			numOfNewTextMessagesToSend++;
		} else if (numOfNewTextMessagesToSend > 0) {
			numOfNewTextMessagesToSend--;
		}
	}

	@Override
	public boolean isReadyForMessaging() {
		// TODO: consider wrong password case
		return isLoggedIn();
	}

	@Override
	public boolean isHaveNewTextMessageToSend() {
		return numOfNewTextMessagesToSend > 0 ;
	}

	@Override
	public void handleMessageSent() {
		long time = System.currentTimeMillis();
		lastMessageSentAt = time;
		if (MSG_BLACKBOX.equals(pendingMessage)
				|| MSG_DATA.equals(pendingMessage)
				|| MSG_SHORTDATA.equals(pendingMessage)) {
			lastLocationMessageSentAt = time;
			app.setPositionSentAt( time);
		} else if (MSG_TEXTMESSAGE.equals(pendingMessage) || MSG_IMAGE.equals(pendingMessage)) {
			lastTextMessageSentAt = time;
			updateTextMessage(COMMUNICATION_SENT_SUCCESS);
		}
		pendingMessage = null;
	}

	/**
	 * Pure text goes to 2 when sent or acknowledged. An image goes to 1 while chunks remain, 2
	 * after its last chunk, and 3 when acknowledged. An error or a negative reply sets 0 in both
	 * cases.
	 */
	private void updateTextMessage(int operationStatus) {
		
		if (textMessageId == -1) {
			return;
		}

		Message txtMessage = app.getDbHelper().get(textMessageId);
		if (txtMessage == null) {
			app.writeToLog("Can't update message. Message with id "+textMessageId+" not found.");	
			return;
		}
		
		if (txtMessage.isPureText()) {
			if (operationStatus == COMMUNICATION_SENT_SUCCESS) {
				txtMessage.setSendingStatus(2);
			} else if (operationStatus == COMMUNICATION_ERROR) {
				txtMessage.setSendingStatus(0);
			} else if (operationStatus == COMMUNICATION_NACK_RECEIVED) {
				txtMessage.setSendingStatus(0);
			}else if (operationStatus == COMMUNICATION_ACK_RECEIVED) {
				txtMessage.setSendingStatus(2);
				txtMessage.setSent(true);
			}
		} else {
			if (operationStatus == COMMUNICATION_SENT_SUCCESS) {
				if (sendNextImageChunk) {
					txtMessage.setSendingStatus(1);
				} else {
					txtMessage.setSendingStatus(2);
				}
			} else if (operationStatus == COMMUNICATION_ERROR) {
				txtMessage.setSendingStatus(0);
			} else if (operationStatus == COMMUNICATION_NACK_RECEIVED) {
				txtMessage.setSendingStatus(0);
			} else if (operationStatus == COMMUNICATION_ACK_RECEIVED) {
				txtMessage.setSendingStatus(3);
				txtMessage.setSent(true);
			}
		}
		app.getDbHelper().update(txtMessage);
	}

	
	/**
	 * Marks at most the size of the held batch, in the order it was sent; clearing the batch
	 * afterwards makes a repeated reply mark nothing.
	 */
	private void markLocationsAsSent(int acceptedCount) {
		if (useDBForLocations && locationsWaitingForAck != null) {
			SimpleDateFormat dateFormat = 
				new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);
			int count = Math.min(acceptedCount, locationsWaitingForAck.getLocationsSize());
			for (int i = 0; i < count; i++) {
				WiaTrackerLocation lToSent = locationsWaitingForAck.getLocations().elementAt(i);
				lToSent.setSent(true);
				app.getDbHelper().updateLocation(lToSent);
				String s = dateFormat.format(new Date(lToSent.getTime()));
				app.writeToLog("Location really sent: (" + s + ") " + 
						lToSent);
			}
			locationsWaitingForAck = null;
		}
	}

	@SuppressWarnings("unused")
	private void deleteOldLocations_old(SharedPreferences settings) {
		if (useDBForLocations) {
			boolean sendOldLocations = settings.getBoolean("SendOldLocations", true);
			if (sendOldLocations) {
				app.getDbHelper().deleteSentLocationsBeforeTimestamp(System.currentTimeMillis());
			} else {
				app.getDbHelper().deleteAllLocations();
			}
		}
	}

	/**
	 * Measures from today's local midnight: setting 1 goes back one day, 2 one week, 3 (the
	 * default) one month, and any other positive value moves to tomorrow's midnight, which covers
	 * every sent location; 0 or less deletes nothing.
	 */
	private void deleteOldSentLocations(SharedPreferences settings) {
		if (useDBForLocations) {
			int period = 3; // default: one month
			try {
				period = Integer.parseInt(settings.getString(
						"DeleteLocationsAutomatically", 
						3 + ""));
			} catch (NumberFormatException e) {
				// keep the default
			}
			
			if (period > 0) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
	
				switch (period) {
				case 1:
					cal.add(Calendar.DATE, -1);
					break;
				case 2:
					cal.add(Calendar.WEEK_OF_YEAR, -1);
					break;
				case 3:
					cal.add(Calendar.MONTH, -1);
					break;
				default:
					// delete everything up to the end of today
					cal.add(Calendar.DATE, 1);
				}
				
				int deleted = 
					app.getDbHelper().deleteSentLocationsBeforeTimestamp(cal.getTimeInMillis());
				Log.d(TAG, "Deleted "+deleted+" sent locations older than " + cal.getTime());
			}
		}
	}

	/**
	 * Uses the same period scheme as for locations, with a default of 2 (one week), and runs only
	 * when locations are kept in the database.
	 */
	private void deleteOldTextMessages(SharedPreferences settings) {
		if (useDBForLocations) {
			int period = 2; // default: one week
			try {
				period = Integer.parseInt(settings.getString(
						"DeleteMessagesAutomatically", 
						2 + ""));
			} catch (NumberFormatException e) {
				// keep the default
			}
			if (period > 0) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
	
				switch (period) {
				case 1:
					cal.add(Calendar.DATE, -1);
					break;
				case 2:
					cal.add(Calendar.WEEK_OF_YEAR, -1);
					break;
				case 3:
					cal.add(Calendar.MONTH, -1);
					break;
				default:
					// delete everything up to the end of today
					cal.add(Calendar.DATE, 1);
				}
				
				int deleted = 
					app.getDbHelper().deleteTextMessagesBeforeTimestamp(false, false, cal.getTimeInMillis());
				Log.d(TAG, "Deleted "+deleted+" text messages older than " + cal.getTime());
			}
		}
	}
	
	/**
	 * Zeroes both file positions, so a file-based read would restart from the beginning. The text
	 * counter is reduced to 1 or 0, which is all getMessageToSend checks.
	 */
	private void resetAllInternalFlagsAndCounters() {
		currentPos = 0;
		beforePos = 0;
		waitingForDataReply = null;
		waitingForTextOrImageReply = null;
		pendingMessage = null;
		lastTextMessageSentAt = 0;
		lastLocationMessageSentAt = 0;
		if (app.getDbHelper().getFirstUnsent() != null) {
			numOfNewTextMessagesToSend = 1;
		} else {
			numOfNewTextMessagesToSend = 0;
		}
	}

	/**
	 * Clears the cached picture date and time so the next image gets its own; chunkSize is left as
	 * it is.
	 */
	private void resetImageFlags() {
		app.writeToLog("Reset image flags");
		sendingImage = false;
		sendNextImageChunk = false;
		currentChunkNo = -1;
		currentNumberOfChunks = -1;
		currentImageDate = null;
		currentImageTime = null;
	}

	@Override
	public boolean canSendMultipleLocations() {
		return true;
	}

	public WiaTrackerLocation getLocationRequested() {
		return locationRequested;
	}

	public void setLocationRequested(WiaTrackerLocation locationRequested) {
		this.locationRequested = locationRequested;
	}

	@Override
	public boolean canReceiveMessagesFromServer() {
		return true;
	}

	@Override
	public boolean supportsTextMessages() {
		return true;
	}

	@Override
	public boolean isSocketTimeout() {
		return false;
	}

	@Override
	public byte[] getDummyCelloMessage() {
		return null;
	}

    public Hashtable<String, LocationParameter> getCurrentParameters(){
    	return null;
    }

	@Override
	public boolean needsReply() {
		return false;
	}
}
