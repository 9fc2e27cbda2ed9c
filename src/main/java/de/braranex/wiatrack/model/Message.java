/*
 * Plain holder for one row of the messages table. Values come in through the seven-argument
 * constructor or the setters and go out through the getters, with no checks between them. Only
 * isPureText derives anything, and it looks at the image alone. getDBColumns lists one column per
 * field, in the order the fields are declared.
 */
package de.braranex.wiatrack.model;

import android.net.Uri;

/**
 * A text or image message, incoming or outgoing, as stored in the messages table. The sending
 * status is 0 for not (yet) sent, 1 while image chunks remain, 2 for sent, 3 for an acknowledged
 * image, and -1 for incoming messages.
 */
public class Message {
	/**
	 * Stays -1 until setId is called, so -1 marks a message that has no row id yet.
	 */
	private long id = -1;
	private String subject;
	private String messageText;
	private long date;
	private boolean read = false;
	private boolean sent = false;
	private boolean incoming = false;
	private boolean stopMessage = false;
	/**
	 * Latitude and longitude stay 0 when no position is set.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private Uri image;
	private Uri thumbnail;
	private boolean hidden = false;
	/**
	 * Defaults to 0 (not sent) with the empty constructor; the other constructor sets it from its
	 * last argument.
	 */
	private int sendingStatus = 0;

	public Message() {
	}

	/**
	 * Leaves id at -1, stopMessage and hidden false, coordinates 0, and image and thumbnail null,
	 * so the message counts as pure text until setImage is called.
	 */
	public Message(String subject, String messageText, long date, boolean read, boolean sent,
			boolean incoming, int sendingStatus) {
		this.subject = subject;
		this.messageText = messageText;
		this.date = date;
		this.read = read;
		this.sent = sent;
		this.incoming = incoming;
		this.sendingStatus = sendingStatus;
	}

	/**
	 * Column order of the messages table; DBHelper reads the cursor columns by these indexes.
	 */
	public static String[] getDBColumns() {
		// Builds a new array on each call, so a caller that changes it does not affect other
		// callers; "stop" holds stopMessage and "sendStatus" holds sendingStatus.
		return new String[] {
			"_id","subject","messageText","date","read","sent","incoming","stop","latitude","longitude",
			"image","thumbnail","hidden","sendStatus"
		};
	}

	/**
	 * A message without an image is pure text.
	 */
	public boolean isPureText() {
		return image == null;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public boolean isStopMessage() {
		return stopMessage;
	}

	public void setStopMessage(boolean stopMessage) {
		this.stopMessage = stopMessage;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Uri getImage() {
		return image;
	}

	/**
	 * Setting null makes isPureText true again; the thumbnail is kept separately and is not
	 * cleared here.
	 */
	public void setImage(Uri image) {
		this.image = image;
	}

	public Uri getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Uri thumbnail) {
		this.thumbnail = thumbnail;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public int getSendingStatus() {
		return sendingStatus;
	}

	public void setSendingStatus(int sendingStatus) {
		this.sendingStatus = sendingStatus;
	}
}
