/*
 * Holds one named, typed value attached to a location and converts it from the text form
 * name:type:value. parse splits on colons and passes the value through
 * WiaTrackerLocation.decodeParameterValue, which undoes the escaping that WiaTrackerLocation
 * applies to non-string values when it writes parameters.
 */
package de.braranex.wiatrack.model;

import de.braranex.wiatrack.util.ParameterParseException;

public class LocationParameter {

    public static final String VERSION = "VERSION";

	public static final String REASON = "REASON";
	public static final int REASON_UNKNOWN = 0;
	public static final int REASON_POLL_ANSWER = 1;
	public static final int REASON_POWER_ON = 2;
	public static final int REASON_DISTANCE = 16;
	public static final int REASON_INTERVAL_TIMER = 14;
	public static final int REASON_DIRECTION_CHANGED = 200;
	public static final int REASON_STATUS_CHANGED = 500;
	public static final int REASON_NOREASON = -1;
	
	/**
	 * Codes stored in the type field; WiaTrackerLocation escapes the value of every type except
	 * TYPE_STRING when serializing.
	 */
	public static final int TYPE_INT = 1;
	public static final int TYPE_DOUBLE = 2;
	public static final int TYPE_STRING = 3;
	
	private String name;
	private int type;
	private String value;

	public LocationParameter() {
	}

	public LocationParameter(String name, int type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	public String toString() {
		return name + ":" + type + ":" + value ;
	}
	
	/**
	 * Null or empty input gives null rather than an exception. Fields after the third are ignored,
	 * so "speed:2:12.5" gives name "speed", type 2, value "12.5". A type such as "x" that is not
	 * an integer throws, as does input with fewer than three fields.
	 */
	public static LocationParameter parse(String parameterString) throws ParameterParseException {
	    if (parameterString == null || parameterString.length()==0) return null;
	    String[] t = parameterString.split(":");
	    if (t.length < 3) {
	    	throw new ParameterParseException("Can't parse parameter from string: " + parameterString);
	    }
	    String name = t[0];
	    int type = 0;
	    try {
	    	type = Integer.parseInt(t[1]);
	    } catch( NumberFormatException e) {
	    	throw new ParameterParseException("Can't parse parameter from string: " + parameterString);
	    }
	    String value = WiaTrackerLocation.decodeParameterValue(t[2]);
	    return new LocationParameter(name, type, value);
	}

}
