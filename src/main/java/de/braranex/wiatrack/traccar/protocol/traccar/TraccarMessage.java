package de.braranex.wiatrack.traccar.protocol.traccar;

import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.util.GPRMCUtil;

import java.util.Date;
import java.util.Hashtable;

/**
 * Implementation of a message to server for Traccar protocol.
 */
public class TraccarMessage {

    private double longitude;
    private double latitude;
    private double altitude;
    private short speed;
    private short course;
    /**
     * This field is static, so all instances share one identifier. It is overwritten each time a
     * message is built.
     */
    private static String identifier;
    private byte numberOfSatellites;
    
    WiaTrackerLocation mLocation = null;
    
    /**
     * Setter for {@link #mLocation}.
     * @param l is the location to set.
     */
    public void setLocation(WiaTrackerLocation l) {
        mLocation = l;
    }
    
    /**
     * @return {@link #mLocation}
     */
    public WiaTrackerLocation getLocation() {
        return mLocation;
    }
    
    /**
     * Setter for {@link #identifier}
     * @param id
     */
    public static void setIdentifier(String id) {
        identifier = id;
    }
    /**
     * @return {@link #identifier}
     */
    public static String getIdentifier() {
        return identifier;
    }
    /**
     * Setter for {@link #longitude}
     * @param longitude
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    /**
     * @return {@link #longitude}
     */
    public double getLongitude() {
        return longitude;
    }
    /**
     * Setter for {@link #latitude}
     * @param latitude
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    /**
     * @return {@link #latitude}
     */
    public double getLatitude() {
        return latitude;
    }
    /**
     * Setter for {@link #altitude}
     * @param altitude
     */
    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }
    /**
     * @return {@link #altitude}
     */
    public double getAltitude() {
        return altitude;
    }
    
    /**
     * @return {@link #speed}
     */
    public short getSpeed() {
        return speed;
    }

    /**
     * @param speed is {@link #speed}
     */
    public void setSpeed(short speed) {
        this.speed = speed;
    }

    /**
     * @return {@link #course}
     */
    public short getCourse() {
        return course;
    }

    /**
     * @param course is {@link #course}
     */
    public void setCourse(short course) {
        this.course = course;
    }

    /**
     * @return {@link #numberOfSatellites}
     */
    public byte getNumberOfSatellites() {
        return numberOfSatellites;
    }

    /**
     * @param numberOfSatellites is {@link #numberOfSatellites}
     */
    public void setNumberOfSatellites(byte numberOfSatellites) {
        this.numberOfSatellites = numberOfSatellites;
    }

    /**
     * @return The message's GPRMC representation within a String.
     */
    public String getGPRMCString() {
        // Without a location this returns an empty string, never null.
        if (mLocation != null) {
            return getGPRMCString(mLocation);
        }
        return "";
    }
    
    /**
     * @param l
     * @return The message's GPRMC representation within a String.
     */
    private String getGPRMCString(WiaTrackerLocation l) {
        if (l == null) return null;
        StringBuilder sb = new StringBuilder();
        Date date = new Date(l.getTime());
        sb.append("GPRMC");
        sb.append(",");
        sb.append(GPRMCUtil.getHHmmssString(date));
        sb.append(",");
        // The status is always "A" here.
        sb.append("A");
        sb.append(",");
        sb.append(GPRMCUtil.convertCoordinateToNMEA(l.getLatitude(), true));
        sb.append(",");
        sb.append(GPRMCUtil.getLatitudeHemisphere(l.getLatitude()));
        sb.append(",");
        sb.append(GPRMCUtil.convertCoordinateToNMEA(l.getLongitude(), false));
        sb.append(",");
        sb.append(GPRMCUtil.getLongitudeHemisphere(l.getLongitude()));
        sb.append(",");
        sb.append(GPRMCUtil.convertMetersPerSecondToKnots(l.getSpeed()));
        sb.append(",");
        sb.append(l.getBearing());
        sb.append(",");
        sb.append(GPRMCUtil.getDDMMYYString(date));
        sb.append(",");
        // These are the two empty fields for magnetic variation and its direction.
        sb.append(","); // Magnetic Variation + Direction (E or W)
        // The checksum covers only the text between '$' and '*'. That is why the '$' is inserted
        // only after the checksum was calculated.
        String checksum = GPRMCUtil.calculateNMEAChecksum(sb.toString());
        sb.append("*");
        sb.append(checksum);
        sb.append("\r\n");
        sb.insert(0, '$');
        return sb.toString();
    }
    
    /**
     * @return The message's TRCCR representation within a String.
     */
    public String getTRCCRString() {
        if (mLocation != null) {
            return getTRCCRString(mLocation);
        }
        return "";
    }
    
    /**
     * @param l
     * @return The message's TRCCR representation within a String.
     */
    private String getTRCCRString(WiaTrackerLocation l) {
        if (l == null) return null;
        StringBuilder sb = new StringBuilder();
        Date date = new Date(l.getTime());
        sb.append("TRCCR");
        sb.append(",");
        // Date and time are joined without a separator as yyyyMMddHHmmssSSS, which is 17 digits.
        sb.append(GPRMCUtil.getyyyyMMddString(date));
        sb.append(GPRMCUtil.getHHmmssSSSString(date));
        sb.append(",");
        sb.append("A"); // status
        sb.append(",");
        // Latitude and longitude are raw signed decimal degrees, with no NMEA conversion and no
        // hemisphere letters as in GPRMC.
        sb.append(l.getLatitude());
        sb.append(",");
        sb.append(l.getLongitude());
        sb.append(",");
        sb.append(GPRMCUtil.convertMetersPerSecondToKnots(l.getSpeed())); // GPS speed
        sb.append(",");
        sb.append(l.getBearing());
        sb.append(",");
        sb.append(l.getAltitude());
        sb.append(",");
        // If no battery value is present, this field is left empty.
        sb.append(getBatteryParameterString(l));
        // The trailing comma is part of the checksummed text.
        sb.append(",");        
        String checksum = GPRMCUtil.calculateNMEAChecksum(sb.toString());
        sb.append("*");
        sb.append(checksum);
        sb.append("\r\n");
        sb.insert(0, '$');
        return sb.toString();
    }
    
    /**
     * Reads Battery Value from location.
     */
    private String getBatteryParameterString(WiaTrackerLocation l) {
        // This returns an empty string when the parameters, the battery entry or its value are
        // missing.
        String result = "";
        String value;
        Hashtable<String, LocationParameter> params;
        LocationParameter param;
        if (l != null) {
            params = l.getParameters();
            if (params != null) {
                param = params.get(TraccarProtocol.PARAMNAME_BATTERY);
                if (param != null) {
                    value = param.getValue();
                    if (value != null) {
                        result = value;
                    }
                }
            }
        }
        return result;
    }
    
    @Override
    public String toString() {
        // toString always uses the TRCCR form, whatever the format setting is.
        if (mLocation != null) {
            return getTRCCRString(mLocation);
        }
        return "";
    }        
}
