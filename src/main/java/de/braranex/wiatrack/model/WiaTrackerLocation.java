/*
 * Extends the Android Location with a satellite count, sent, default and finish flags, and a table
 * of named parameters. toString writes one semicolon-delimited line: time, latitude, longitude,
 * altitude, speed, bearing and satellites, then five empty fields, then the parameters as
 * comma-separated name:type:value entries. parse reads such a line back by token position, and
 * parseParameterString with LocationParameter.parse rebuilds the table. encodeParameterValue and
 * decodeParameterValue escape and restore commas and colons inside values.
 */
package de.braranex.wiatrack.model;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import de.braranex.wiatrack.util.ParameterParseException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class WiaTrackerLocation extends Location {
	public static final char DELIMITER = ';';
	private static final String PARAMETER_SEPARATOR_ESCAPED = "\\;/";
	private static final String NAMETYPEVALUE_SEPARATOR_ESCAPED = "\\\\;//";
	private static final char NAMETYPEVALUE_SEPARATOR = ':';
	private static final char PARAMETER_SEPARATOR = ',';
	
	/**
	 * Stored as a byte, so counts are limited to -128..127; parse narrows an int to fit.
	 */
	private byte numberOfSatellites = 0;
	private boolean sent = false;
	private boolean defaultLocation = false;
	
	private boolean statusFinishLocation = false;
	
	/**
	 * Keyed by parameter name. It can be null, because the two-argument constructor and
	 * setParameters store null, so readers check for null first. Hashtable accepts neither null
	 * keys nor null values.
	 */
	Hashtable<String, LocationParameter> parameters = new Hashtable<String, LocationParameter>();

	@Override
	public String toString() {
 		// A time of 0 is replaced by the current clock at serialization. The line ends with a
 		// newline.
 		return ""+
				(getTime()==0? System.currentTimeMillis() : getTime()) +DELIMITER+
				getLatitude() +DELIMITER+
				getLongitude() +DELIMITER+
				getAltitude() +DELIMITER+
				getSpeed() +DELIMITER+
				getBearing() +DELIMITER+
				getNumberOfSatellites()+ DELIMITER+
				// five empty fields
				DELIMITER+
				DELIMITER+
				DELIMITER+
				DELIMITER+
				DELIMITER+
				getParameterString() +
				"\n";
	}
	
	/**
	 * Shorter human-readable line without parameters. The time is formatted in the default time
	 * zone, and a time of 0 again becomes the current clock.
	 */
	public String toLogString() {
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		long l = (getTime()==0? System.currentTimeMillis() : getTime());
		return  sf.format((new java.util.Date(l))) +DELIMITER+
				getLatitude() +DELIMITER+
				getLongitude() +DELIMITER+
				getAltitude() +DELIMITER+
				getSpeed() +DELIMITER+
				getBearing() +DELIMITER+
				(int)getNumberOfSatellites();
	}

	
	/**
	 * Starts from a GPS-provider Location with zero satellites and no parameters. Indexes 7 to 11
	 * consume no token and only advance i. StringTokenizer skips empty fields, so the five empty
	 * fields from toString yield no tokens, and the eighth token reaches index 12 as the parameter
	 * string. A malformed number in the first seven fields throws. A failing parameter parse is
	 * only logged.
	 */
	public static WiaTrackerLocation parse(String locationString) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		WiaTrackerLocation retVal = new WiaTrackerLocation(l, (byte)0);
	
		StringTokenizer st = new StringTokenizer(locationString, ";");
		int i = 0;
		while (st.hasMoreTokens()) {
			switch(i) {
			case 0: retVal.setTime(Long.parseLong(st.nextToken())); break;
			case 1: retVal.setLatitude(Double.parseDouble(st.nextToken())); break;
			case 2: retVal.setLongitude(Double.parseDouble(st.nextToken())); break;
			case 3: retVal.setAltitude(Double.parseDouble(st.nextToken())); break;
			case 4: retVal.setSpeed(Float.parseFloat(st.nextToken())); break;
			case 5: retVal.setBearing(Float.parseFloat(st.nextToken())); break;
			case 6: retVal.setNumberOfSatellites((byte)Integer.parseInt(st.nextToken())); break;
			case 7: break; // skip
			case 8: break;
			case 9: break;
			case 10: break;
			case 11: break;
			case 12: 
					try {
						retVal.setParameters(parseParameterString(st.nextToken()));
					} catch (Exception e) {
						Log.d("WiaTrackerLocation", "Can't parse parameters");
					}
					break;
			}
			i++;
		}
		return retVal;
	}

	
	/**
	 * True if the location carries no parameters.
	 */
	public boolean isSimpleDataFormatEnough() {
		return parameters == null || parameters.size()==0;
	}
	
	/**
	 * 
	 * @param parameterString String with serialized parameters
	 */
	public static Hashtable<String, LocationParameter> parseParameterString(String parameterString) {
		// Returns null for null or empty input. Otherwise it splits on raw commas; escaped commas
		// contain none, so they survive the split. Entries that fail to parse are logged and
		// skipped, and a later entry replaces an earlier one with the same name. For example,
		// "a:1:5,b,a:1:6" yields only a with value "6".
		if (parameterString==null || parameterString.length()==0) return null;
		Hashtable<String, LocationParameter> retVal = new Hashtable<String, LocationParameter>(); 
		String[] t = parameterString.split(",");

		for (int i=0; i<t.length; i++) {
			LocationParameter p = null;
			try {
				p = LocationParameter.parse(t[i]);
			} catch (ParameterParseException e) {
				Log.d("WiaTrackerLocation", "Can't parse \""+t[i]+"\"");
			}
			// LocationParameter.parse returns null for an empty entry, such as the middle of
			// "a:1:5,,b:1:2".
			if (p==null) continue;
			retVal.put(p.getName(), p);
		}
		Log.d("WiaTrackerLocation", "parseParameterString() ParameterString=\""+parameterString+"\" => retVal="+retVal);
		return retVal;
	}
	
	/**
	 * Gives an empty string when parameters is null or empty. Entry order follows the Hashtable
	 * key enumeration, not insertion order, and separators go only between entries.
	 */
	public String getParameterString() {
		StringBuffer retVal = new StringBuffer("");
		if (parameters != null) {
			boolean first_it = true;
			ArrayList<String> keys = Collections.list(parameters.keys());
			for (String key : keys) {
				if (first_it) first_it = false;
				else retVal.append(PARAMETER_SEPARATOR);
				LocationParameter p = parameters.get(key);
				retVal.append(p.getName());
				retVal.append(NAMETYPEVALUE_SEPARATOR);
				retVal.append(""+p.getType());
				retVal.append(NAMETYPEVALUE_SEPARATOR);
				
				// Values of TYPE_STRING parameters are appended exactly as stored, with no
				// escaping.
				if (p.getType()!=LocationParameter.TYPE_STRING)
					retVal.append(encodeParameterValue(p.getValue()));
				else
					retVal.append(p.getValue());
			}
		}
		return retVal.toString();
	}

	/**
	 * super(l) takes over the fields of l. The parameters table is kept by reference, so later
	 * changes to it by the caller show up here.
	 */
	public WiaTrackerLocation(Location l, byte numberOfSatellites, Hashtable<String, LocationParameter> parameters) {
		super(l);
		this.numberOfSatellites = numberOfSatellites;		
		this.parameters = parameters;
	}

	public WiaTrackerLocation(Location l, byte numberOfSatellites) {
		this(l, numberOfSatellites, null);
	}
	
	public void setNumberOfSatellites(byte numberOfSatellites) {
		this.numberOfSatellites = numberOfSatellites;
	}
	
	public byte getNumberOfSatellites() {
		return numberOfSatellites;
	}


	public boolean isSent() {
		return sent;
	}
	
	public void setSent(boolean sent) {
		this.sent = sent;
	}

	/**
	 * Returns a new array on each call. It has ten names and includes accuracy and sent, which
	 * toString does not write.
	 */
	public static String[] getDBColumns() {
		return new String[] {
			"time","latitude","longitude","altitude","speed","bearing","accuracy","numOfSatellites","paramString","sent"	
		};
	}

	public Hashtable<String, LocationParameter> getParameters() {
		return parameters;
	}

	public void setParameters(Hashtable<String, LocationParameter> parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Creates an empty table even when p is null. Entries in p replace existing ones with the same
	 * name.
	 */
	public void addAllParameters(Hashtable<String, LocationParameter> p) {
		if (parameters==null) parameters = new Hashtable<String, LocationParameter>();
		if (p!=null) {
			parameters.putAll(p);
		}
	}
	
	/**
	 * p and its name must be non-null, because Hashtable rejects null keys.
	 */
	public void addParameter(LocationParameter p) {
		if (parameters==null) parameters = new Hashtable<String, LocationParameter>();
		parameters.put(p.getName(), p);
	}
	
	public void removeParameter(String name) {
		if (parameters==null) return;
		parameters.remove(name);
	}

	public boolean isDefaultLocation() {
		return defaultLocation;
	}

	public void setDefaultLocation(boolean defaultLocation) {
		this.defaultLocation = defaultLocation;
	}

	/**
	 * Replaces the parameter and name/type/value delimiters with escaped variants
	 */
	public static String encodeParameterValue(String value) {
		// Commas are replaced before colons. Null and empty values are returned unchanged.
		if(value!=null && value.length() > 0) 
			return value.replace(""+WiaTrackerLocation.PARAMETER_SEPARATOR, WiaTrackerLocation.PARAMETER_SEPARATOR_ESCAPED).replace(""+WiaTrackerLocation.NAMETYPEVALUE_SEPARATOR, WiaTrackerLocation.NAMETYPEVALUE_SEPARATOR_ESCAPED);
		else
			return value;
	}
	
	/**
	 * Inverse of encodeParameterValue. Null and empty values are returned unchanged.
	 */
	public static String decodeParameterValue(String value) {
		if(value!=null && value.length() > 0) 
			// The colon escape contains the comma escape, so it is replaced first.
			return value.replace(WiaTrackerLocation.NAMETYPEVALUE_SEPARATOR_ESCAPED, "" + NAMETYPEVALUE_SEPARATOR).replace(WiaTrackerLocation.PARAMETER_SEPARATOR_ESCAPED, "" + PARAMETER_SEPARATOR);
		else
			return value;
	}

    public boolean isStatusFinishLocation() {
        return statusFinishLocation;
    }

    public void setStatusFinishLocation(boolean statusFinishLocation) {
        this.statusFinishLocation = statusFinishLocation;
    }
}
