package de.braranex.wiatrack.service;

/**
 * What a protocol reports to its ProtocolEventListeners: the event type and the object it
 * concerns (the packet sent, the reply received, or the parsed message).
 */
public class ProtocolEvent {
	public static final int TYPE_INITIALIZED = 0;
	public static final int TYPE_OUTGOING_MESSAGE = 1;
	public static final int TYPE_INCOMING_MESSAGE = 2;
	public static final int TYPE_INCOMING_TEXTMESSAGE = 3;
	public static final int TYPE_INCOMING_IMAGEREQUEST = 4;

	private final int type;
	private final Object data;

	public ProtocolEvent(int type, Object data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}
}
