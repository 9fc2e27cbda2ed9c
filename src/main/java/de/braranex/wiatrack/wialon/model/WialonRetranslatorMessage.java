/*
 * Collects tracker locations and serializes them into one binary packet. The packet starts with a
 * header (total size, null-terminated identifier, time in seconds, flag word), followed for each
 * location by a fixed 45-byte position block and one text block per parameter. getBytes builds all
 * data blocks first, then calls makeHeader, because the header's size field needs their total
 * length. The identifier is static and must be set through setIdentifier before getBytes. Byte
 * order is mixed: the packet size and the doubles are little-endian, while block types, block
 * sizes, time and flags are big-endian.
 */
package de.braranex.wiatrack.wialon.model;

import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class WialonRetranslatorMessage {
	
	/**
	 * Static, so every message shares one value. makeHeader calls length() on it, so getBytes
	 * throws a NullPointerException if it was never set.
	 */
	private static String identifier;
	
	private short speed;
	private short course;	
	private double latitude;	
	private double longitude;	
	private byte numberOfSatellites;
	private double altitude;
	/**
	 * Read only by calculateMessageFlag to choose the header flag word.
	 */
	private boolean alarm=false;
	
	/**
	 * Filled in the constructor. getLocations returns this same vector, so callers' changes show
	 * up in the next getBytes.
	 */
	Vector<WiaTrackerLocation> locations=null;
	
	/**
	 * Each flag is a distinct bit, so the sums in calculateMessageFlag equal a bitwise OR, e.g.
	 * 0x0001 + 0x0010 = 0x0011.
	 */
	public static final short FLAG_LOCATION=0x0001;
	public static final short FLAG_DIGITALINPUTS=0x0002;
	public static final short FLAG_DIGITALOUTPUTS=0x0004;
	public static final short FLAG_ALARM=0x0010;
	public static final short FLAG_DRIVERINFO=0x0020;
	
	public final static byte DATATYPE_TEXT=1;
	public final static byte DATATYPE_BINARY=2;
	public final static byte DATATYPE_INT=3;
	public final static byte DATATYPE_DOUBLE=4;
	public final static byte DATATYPE_LONG=5;
	
	public final static byte BYTE_OPEN=0;
	public final static byte BYTE_HIDDEN=1;

	/**
	 * Written as the two big-endian bytes 0B BB at the start of every position and parameter
	 * block.
	 */
	public static final short BLOCKTYPE_STANDARD = 0x0BBB; //3003
	
	public static final String BLOCKNAME_POSINFO="posinfo";
	public static final String BLOCKNAME_GSM="gsm";
	public static final String BLOCKNAME_IGN="ign";
	public static final String BLOCKNAME_PWREXT="pwr_ext";
	public static final String BLOCKNAME_ADC1="adc1";	//analog
	public static final String BLOCKNAME_ADC2="adc2";	//analog
	public static final String BLOCKNAME_CAN1="can1";
	public static final String BLOCKNAME_CAN2="can2";
	public static final String BLOCKNAME_AVLINPUTS="avl_inputs";					//binary
	public static final String BLOCKNAME_AVLOUTPUTS="avl_outputs";					//binary
	
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first; an empty array gives an empty
	 * string.
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // The mask stops sign extension: (byte)0xAF is -81, v becomes 175, 175>>>4 = 10 gives
	        // 'A' and 175&0x0F = 15 gives 'F'.
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
		
	
	public WialonRetranslatorMessage()
	{
		
		locations= new Vector<WiaTrackerLocation>();
	}
		
	public Vector<WiaTrackerLocation> getLocations() {
		return locations;
	}

	public void addLocation(WiaTrackerLocation l) {
		locations.add(l);		
	}
	
	public void clearLocations() {
		locations.clear();
	}
	
	
	/**
	 * Needs at least one location, because elementAt(0) below throws
	 * ArrayIndexOutOfBoundsException on an empty vector.
	 */
	public byte[] getBytes() 
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] locationBlock =null;
		byte[] parameterBlock =null;

		// Each location's parameter blocks are written right after its own position block.
		for (WiaTrackerLocation wiaTrackerLocation : locations) {
			try
			{
				locationBlock= makeLocationBlock(wiaTrackerLocation);			
				bos.write(locationBlock);			
													
				Hashtable<String, LocationParameter> h = wiaTrackerLocation.getParameters();
				if(h!=null)
				{								
					// Hashtable key order is unspecified, so the order of the parameter blocks can
					// differ between runs.
					for (String key : h.keySet()) {					
						parameterBlock = makeParameterBlock(key, h.get(key));
						bos.write(parameterBlock);
					}
				}	
			} catch (IOException e) {			
				e.printStackTrace();
			}			
			
		}
		//all location and parameter blocks of all locations
		byte[] dataBlocks = bos.toByteArray();
		
		if(dataBlocks==null)
			return null;
		
		//make main header
		WiaTrackerLocation w=locations.elementAt(0);
		long time=0;
		
		if(w!=null)
			time=w.getTime();
		else
			time = System.currentTimeMillis();
		
		byte[] mainHeader = makeHeader(dataBlocks.length, time);

		// The header goes first, then all data blocks unchanged.
		byte[] result = new byte[mainHeader.length + dataBlocks.length];
		System.arraycopy(mainHeader, 0, result, 0, mainHeader.length);
		System.arraycopy(dataBlocks, 0, result, mainHeader.length, dataBlocks.length);
		
		return result;				
	}
	
	/**
	 * Example with identifier "ABC": 3 + 1 + 4 + 4 = 12 bytes, plus a 4-byte size prefix for 16 in
	 * total. The size field holds dataLength + 12, which leaves out the prefix itself.
	 */
	private byte[] makeHeader(int sizeOfDataBlocks, long timeMillis)
	{		
		int l=getIdentifier().length() + 1 + 4 + 4;
		
		byte[] headerWithoutLength = new byte[l];
		
		//make a retranslator header with: identifier, timestamp and flag
		System.arraycopy((getIdentifier().getBytes()), 0 , headerWithoutLength, 0, getIdentifier().getBytes().length);
		//make a 0 - byte to fill the string of identifier to get a full string-length filled with NULL-bytes
		headerWithoutLength[getIdentifier().length()] = 0;							
		// Whole seconds, truncated into an int: 1500 ms becomes 1. Written big-endian by
		// intToByteArray.
		System.arraycopy((intToByteArray((int)(timeMillis/1000))),0, headerWithoutLength, getIdentifier().length()+1, 4);					
		// The flag word is 3, or 17 when alarm is set, written as 00 00 00 03 or 00 00 00 11.
		System.arraycopy((intToByteArray(calculateMessageFlag())),0, headerWithoutLength, getIdentifier().length()+1+4, 4);
		
		byte[] header = new byte[headerWithoutLength.length +4];
		
		// The only little-endian field in the header.
		System.arraycopy(makeLittleEndianByteArray_Int(sizeOfDataBlocks+headerWithoutLength.length) , 0, header, 0, 4);
		System.arraycopy(headerWithoutLength, 0, header, 4, headerWithoutLength.length);
				
		return header;
	}
	
	
	/**
	 * Size check: 2 type + 4 size + 1 hidden + 1 data type + 7 "posinfo" + 1 null + 3×8 doubles +
	 * 2 speed + 2 course + 1 satellites = 45. The size field's 39 is 45 minus the 6 bytes of type
	 * and size.
	 */
	public byte[] makeLocationBlock(WiaTrackerLocation location)
	{
		byte[] h = new byte[45];
		

		//make the blocktype as 2 byte array
		byte[] t = makeByteArray_Short(BLOCKTYPE_STANDARD);
		System.arraycopy(t, 0, h, 0, t.length);
		int pos = t.length+0;
		
		//make blocksize for data block
		t = makeByteArray_Int(39);
		System.arraycopy(t, 0, h, pos, t.length);
		pos=pos+t.length;
		
		//data block: hidden byte, data type, "posinfo\0", longitude, latitude, altitude
		//(little endian doubles), speed in km/h (2 bytes), course (2 bytes), number of satellites
		
		h[pos++]=getHiddenByte();
		
		// The position block is marked hidden (1) with binary data type (2).
		h[pos++]=getDataType();
		
		byte[] temp = BLOCKNAME_POSINFO.getBytes();
		
		System.arraycopy(temp, 0, h, pos, temp.length);
		pos=pos+temp.length;	
		
		h[pos++]=0x00;
		
		// Longitude, latitude and altitude follow in that order, each as 8 little-endian bytes of
		// its IEEE 754 bits.
		temp=makeLittleEndianByteArray_Double(location.getLongitude());			
		System.arraycopy(temp, 0, h, pos, temp.length);
		pos=pos+temp.length;	
					
		temp=makeLittleEndianByteArray_Double(location.getLatitude());			
		System.arraycopy(temp, 0, h, pos, temp.length);
		pos=pos+temp.length;	
		
		temp=makeLittleEndianByteArray_Double(location.getAltitude());
		System.arraycopy(temp, 0, h, pos, temp.length);
		pos=pos+temp.length;	
	
		//store m/s converted to km/h
		temp=makeByteArray_Short((short)(location.getSpeed() * 3.6));
	
		// The short cast dropped the fraction: 4.9 m/s is 17.64 km/h and is stored as 17, in two
		// big-endian bytes.
		System.arraycopy(temp, 0, h, pos, temp.length);
		pos=pos+temp.length;		
		
		temp = makeByteArray_Short((short)location.getBearing());		
		System.arraycopy(temp, 0, h, pos, temp.length);
		pos=pos+temp.length;	
		
		// Offset 44 is the last byte, so the 45-byte array is filled exactly.
		h[pos] = location.getNumberOfSatellites();
		
		return h;
	}
	
	
	/**
	 * Example with key "gsm" and value "12": 2 + 4 + 1 + 1 + 4 + 3 = 15 bytes, with a size field
	 * of 15 - 6 = 9.
	 */
	public byte[] makeParameterBlock(String key, LocationParameter lp)
	{
		byte[] h;
		byte[] t = makeByteArray_Short(BLOCKTYPE_STANDARD);
		byte[] keyBlock;
		byte[] valueBlock;
		byte[] tKey=key.getBytes();
		keyBlock = new byte[tKey.length + 1];

		// Key and value are each null-terminated strings in the platform default charset.
		keyBlock[tKey.length] = 0x00;				
		System.arraycopy(tKey, 0, keyBlock, 0, tKey.length);
				
		byte[] tValue=lp.getValue().getBytes();
		valueBlock = new byte[tValue.length + 1];
		valueBlock[tValue.length] = 0x00;
		System.arraycopy(tValue, 0, valueBlock, 0, tValue.length);
			
		int l = t.length + 4 + 1 + 1 + keyBlock.length +  valueBlock.length;
		h=new byte[l];
			
		System.arraycopy(t, 0, h, 0, t.length);
		int pos = t.length+0;
			
		// Like the position block, the size leaves out the 2-byte type and the 4-byte size field.
		t = makeByteArray_Int(l-4-2);
		System.arraycopy(t, 0, h, pos, t.length);
		pos=pos+t.length;
			
		// Parameter blocks are open (0) and of text type (1).
		h[pos++]=getHiddenByte(false);
		h[pos++]=DATATYPE_TEXT;
			
		System.arraycopy(keyBlock, 0, h, pos, keyBlock.length);
		pos=pos+keyBlock.length;			
		System.arraycopy(valueBlock, 0, h, pos, valueBlock.length);
		return h;
	}
	
	/**
	 * Same layout as makeParameterBlock, but the value is an 8-byte little-endian double tagged
	 * DATATYPE_DOUBLE. With key "pwr_ext", l = 2 + 4 + 1 + 1 + 8 + 8 = 24 and the size field is
	 * 18.
	 */
	public byte[] makePwrExtParameterBlock(String key, LocationParameter lp)
	{
		byte[] h;
		byte[] t = makeByteArray_Short(BLOCKTYPE_STANDARD);
		byte[] keyBlock;
		byte[] valueBlock;
		byte[] tKey=key.getBytes();
		keyBlock = new byte[tKey.length + 1];

		keyBlock[tKey.length] = 0x00;				
		System.arraycopy(tKey, 0, keyBlock, 0, tKey.length);
		valueBlock=makeLittleEndianByteArray_Double(27.593);
			
		int l = t.length + 4 + 1 + 1 + keyBlock.length +  valueBlock.length;
		h=new byte[l];
			
		System.arraycopy(t, 0, h, 0, t.length);
		int pos = t.length+0;
			
		t = makeByteArray_Int(l-4-2);
		System.arraycopy(t, 0, h, pos, t.length);
		pos=pos+t.length;
			
		h[pos++]=getHiddenByte(false);
		h[pos++]=DATATYPE_DOUBLE;
			
		System.arraycopy(keyBlock, 0, h, pos, keyBlock.length);
		pos=pos+keyBlock.length;			
		System.arraycopy(valueBlock, 0, h, pos, valueBlock.length);
		return h;
	}
	
	/**
	 * Twice the character count, e.g. 5 chars give 10.
	 */
	public int calculateBlockSize(StringBuffer s)
	{
		return s.length() * 2;
	}
		
	public int calculateMessageFlag()
	{
		if(isAlarm())
			return FLAG_LOCATION+FLAG_ALARM;
		else
			return FLAG_LOCATION+FLAG_DIGITALINPUTS;
	}
	
	/**
	 * Static, so it changes the header of every message built afterwards.
	 */
	public static void setIdentifier(String i){
		identifier=i;
	}	
	
	public static String getIdentifier(){
		return identifier;
	}
	
	public void setLongitude(double lon){
		this.longitude=lon;
	}
	
	public double getLongitude() {
		return longitude;
	}


	public void setLatitude(double lat) {
		this.latitude=lat;
	}
	
	public double getLatitude(){
		return latitude;
	}	
	
	public void setAltitude(double alt)
	{
		this.altitude=alt;
	}	
	
	public double getAltitude ()
	{
		return altitude;
	}
	
	public short getSpeed() {
		return speed;
	}
	
	public void setSpeed(short speed) {
		this.speed = speed;
	}
	
	public short getCourse() {
		return course;
	}
	
	public void setCourse(short course){
		this.course=course;
	}
	
	public byte getNumberOfSatellites() {
		return numberOfSatellites;
	}
	
	public void setNumberOfSatellites(byte numberOfSatellites){	
		this.numberOfSatellites=numberOfSatellites;	
	}
	
	private byte getDataType() 
	{
		return DATATYPE_BINARY;
	}
	
	private byte getHiddenByte()
	{
		return BYTE_HIDDEN;
	}

	/**
	 * true gives 1 (hidden), false gives 0 (open).
	 */
	private byte getHiddenByte(boolean b)
	{
		if(b)
			return BYTE_HIDDEN;
		else
			return BYTE_OPEN;
	}
	
	/**
	 * Each left shift moves the wanted byte to the top, and >>24 brings it down; the byte cast
	 * keeps only the low 8 bits, so sign extension does no harm. 0x12345678 gives 12 34 56 78, the
	 * same as makeByteArray_Int.
	 */
	public static byte[] intToByteArray(int foo) 
	{
			return new byte[] {
	        (byte) (foo >> 24), (byte) (foo << 8 >> 24), (byte) (foo << 16 >> 24), (byte) (foo << 24 >> 24) };
	}
	
	//make a byte array out of a int   0x0000110f	
	public static byte[] makeByteArray_Int(int i)
	{
		// Most significant byte first: 39 becomes 00 00 00 27.
		int firstByte = 	(0x000000FF & (i>>24));
		int secondByte = 	(0x000000FF & (i>>16));
		int thirdByte=		(0x000000FF & (i>>8));
		int fourthByte=		(0x000000FF & i); 
		
		byte[] result = new byte[]{(byte)firstByte, (byte)secondByte, (byte)thirdByte, (byte)fourthByte};
		return result;		
	}
	
	//make a byte array out of a short 0x0160
	public static byte[] makeByteArray_Short(short i)
	{
		// Big-endian: 0x0BBB becomes 0B BB.
		int firstByte =  (0x000000FF & (i>>8));
		int secondByte = (0x000000FF & i);
		
		byte[] result = new byte[]{(byte)firstByte, (byte)secondByte};
		return result;		
	}
	
	/**
	 * Least significant byte first: 16 becomes 10 00 00 00.
	 */
	public static byte[] makeLittleEndianByteArray_Int(int i)
	{
		int firstByte	= (0x000000FF & i);
		int secondByte 	= (0x000000FF & (i>>>8));
		int thirdByte=		(0x000000FF & (i>>>16));
		int fourthByte=	(0x000000FF & (i>>>24)); 
		
		byte[] result = new byte[]{(byte)firstByte, (byte)secondByte, (byte)thirdByte, (byte)fourthByte};
		return result;
	}
	
	public static byte[] makeLittleEndianByteArray_Double(double d)
	{
		// Uses the raw IEEE 754 bits; doubleToLongBits turns every NaN into one canonical pattern.
		return makeLittleEndianByteArray_Long(Double.doubleToLongBits(d));
	}	
	
	public static byte[] makeLittleEndianByteArray_Long(long num) 
	{
	    // b[0] gets the lowest byte, so 1L gives 01 00 00 00 00 00 00 00.
	    byte[] b = new byte[8];
	    b[7] = (byte)(num >>> 56);
	    b[6] = (byte)(num >>> 48);
	    b[5] = (byte)(num >>> 40);
	    b[4] = (byte)(num >>> 32);
	    b[3] = (byte)(num >>> 24);
	    b[2] = (byte)(num >>> 16);
	    b[1] = (byte)(num >>> 8);
	    b[0] = (byte)(num);
	    return b;
	}
	
	public static double makeLittleEndian_double(double d)
	{
		// Swaps the byte order of the bit pattern. The result is meant for storage, not as a
		// number to compute with.
		return  Double.longBitsToDouble(makeLittleEndian_Long(Double.doubleToLongBits(d)));
	}
	
	/**
	 * Reverses all eight bytes; applying it twice gives back the input.
	 */
	public static long makeLittleEndian_Long(long l)
	{
		long old0 = (l & 0xFF);
		long old1 = ((l >>> 8) & 0xFF);
		long old2 = ((l >>> 16) & 0xFF);
		long old3 = ((l >>> 24) & 0xFF);
		long old4 = ((l >>> 32) & 0xFF);
		long old5 = ((l >>> 40) & 0xFF);
		long old6 = ((l >>> 48) & 0xFF);
		long old7 = ((l >>> 56) & 0xFF);

		//reverse the byte order
		return (old0 << 56)|(old1 << 48)|(old2 << 40)|(old3 << 32)|(old4 << 24)|(old5 << 16)|(old6 << 8)|(old7);
	}
	
	public void setAlarm(boolean b)
	{
		alarm=b;
	}
	
	public boolean isAlarm()
	{
		return alarm;
	}
	
	public String toString()
	{
		// A single location prints its log line; any other count falls back to Object.toString.
		if(locations.size()==1)
		{
			WiaTrackerLocation l=locations.elementAt(0);
			return l.toLogString();			
		}
		else
		{
			return super.toString();
		}
	}

	/**
	 * Appends in the order of ls, after the locations already held.
	 */
	public void addAll(Vector<WiaTrackerLocation> ls) {
		locations.addAll(ls);		
	}
	
	
	public int getLocationsSize()
	{
		// Returns 0 when the vector is null instead of throwing.
		if(locations==null)
			return 0;
		else
			return locations.size();
	}	
}
