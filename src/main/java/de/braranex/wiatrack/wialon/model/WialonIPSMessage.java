/*
 * Collects locations and turns them either into a binary packet or into text records. The binary
 * path is getBytes: one fixed-size position block per location, built by makeLocationBlock, is
 * preceded by makeHeader's little-endian length prefix, the shared identifier, a timestamp and a
 * flag word. The text path is getLocationAsStringBuffer, which yields semicolon-separated fields
 * that are wrapped as a single "#SD#" or "#D#" record or joined into a "#B#" batch. The identifier
 * is static, so setIdentifier must run before getBytes. The byte helpers mix orders: some fields
 * are big-endian and others little-endian.
 */
package de.braranex.wiatrack.wialon.model;

import de.braranex.wiatrack.command.KeyValuePair;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.util.GPRMCUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Builds messages for the Wialon IPS protocol, in binary and in text form.
 */
public class WialonIPSMessage
{
	/**
	 * Shared by every instance; makeHeader calls length() on it, so it must be set before getBytes
	 * or a NullPointerException follows.
	 */
	private static String identifier;

	/**
	 * Starts at 0; getBytes writes location blocks only when the FLAG_LOCATION bit is set here,
	 * while the header flag comes from calculateMessageFlag instead.
	 */
	private int msgFlag;

	/**
	 * Bit values that combine by OR, for example FLAG_LOCATION | FLAG_ALARM = 17; only
	 * FLAG_LOCATION is tested in this class.
	 */
	public final static short FLAG_LOCATION = 1;
	public final static short FLAG_DIGITALINPUTS = 2;
	public final static short FLAG_DIGITALOUTPUTS = 4;
	public final static short FLAG_ALARM = 16;
	public final static short FLAG_DRIVERINFO = 32;

	/**
	 * Data type codes for a block; getDataType always returns DATATYPE_BINARY.
	 */
	public final static byte DATATYPE_TEXT = 1;
	public final static byte DATATYPE_BINARY = 2;
	public final static byte DATATYPE_INT = 3;
	public final static byte DATATYPE_DOUBLE = 4;
	public final static byte DATATYPE_LONG = 5;

	/**
	 * Written big-endian as the first two bytes of each block: 3003 = 0x0BBB gives 0B BB.
	 */
	public final static short BLOCKTYPE_STANDARD = 3003;
	/**
	 * Visibility byte for a block; getHiddenByte always returns BYTE_HIDDEN.
	 */
	public final static byte BYTE_OPEN = 0;
	public final static byte BYTE_HIDDEN = 1;
	/**
	 * Of these names only posinfo is written, followed by a zero byte, in makeLocationBlock.
	 */
	public final static String BLOCKNAME_POSINFO = "posinfo";
	public final static String BLOCKNAME_ADC1 = "adc1";
	public final static String BLOCKNAME_ADC2 = "adc2";
	public final static String BLOCKNAME_IGN = "ign";
	public final static String BLOCKNAME_GSM = "gsm";
	public final static String BLOCKNAME_PWREXT = "pwr_ext";
	public final static String BLOCKNAME_CAN1 = "can1";
	public final static String BLOCKNAME_CAN2 = "can2";
	public final static String BLOCKNAME_AVLINPUTS = "avl_inputs";
	public final static String BLOCKNAME_AVLOUTPUTS = "avl_outputs";

	/**
	 * This value contains all location points
	 */
	Vector<WiaTrackerLocation> locations = null;

	/**
	 * This function constructs a message, according to the WialonIPS-Protocol
	 */
	public WialonIPSMessage()
	{
		locations = new Vector<WiaTrackerLocation>();
	}

	/**
	 * Adds a location to this message
	 * @param l
	 */
	public void addLocation(WiaTrackerLocation l)
	{
		locations.add(l);
	}

	/**
	 * Adds all Location objects in the vector to the ist of locations
	 * @param v
	 */
	public void addAll(Vector<WiaTrackerLocation> v)
	{
		// Copies the elements of v, so later changes to v itself do not reach this message; a null
		// v throws.
		locations.addAll(v);
	}

	/**
	 * Clears the locations
	 */
	public void clearLocations()
	{
		locations.clear();
	}

	/**
	 * Returns a byte array representing this message: the packet header followed by
	 * one location block per location, if the location flag is set.
	 */
	public byte[] getBytes()
	{
		// Stays empty when the location flag is not set, so the result is then the header alone.
		byte[] datablocks = new byte[0];
		if ((getMsgFlag() & FLAG_LOCATION) == FLAG_LOCATION)
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (WiaTrackerLocation location : locations)
			{
				try
				{
					// The catch exists because OutputStream.write(byte[]) declares IOException;
					// the in-memory stream does not fail.
					b.write(makeLocationBlock(location));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			datablocks = b.toByteArray();
		}

		// The header's length prefix counts the data blocks, so the blocks must be built first.
		byte[] header = makeHeader(datablocks.length);

		// For identifier "ABC" and two locations: 16 header bytes plus 2 × 45 block bytes gives
		// 106.
		byte[] result = new byte[datablocks.length + header.length];

		// copy the header into the result
		System.arraycopy(header, 0, result, 0, header.length);

		// append the datablocks to the result
		System.arraycopy(datablocks, 0, result, header.length, datablocks.length);

		return result;
	}

	/**
	 * Function to build the packet header
	 * @param sizeOfDataBlocks
	 */
	private byte[] makeHeader(int sizeOfDataBlocks)
	{
		// $IDENTIFIER+0x00		  $DATA_TIMESTAMP   $FLAGS
		int fieldsLength = getIdentifier().length() + 1 			 + 4 			  + 4;
		// Layout: identifier bytes, one zero separator, the timestamp and the flag as 4 bytes
		// each.
		byte[] fields = new byte[fieldsLength];

		System.arraycopy(getIdentifier().getBytes(), 0, fields, 0, getIdentifier().getBytes().length);
		fields[getIdentifier().length()] = 0x00; // Trennzeichen
		// Seconds since the epoch, written big-endian by intToByteArray.
		System.arraycopy(intToByteArray((int) (System.currentTimeMillis() / 1000)), 0, fields, getIdentifier().length() + 1, 4);
		// Always 1 from calculateMessageFlag, whatever msgFlag holds.
		System.arraycopy(intToByteArray(calculateMessageFlag()), 0, fields, getIdentifier().length() + 1 + 4, 4);

		// The 4-byte prefix counts the fields and data blocks but not itself: "ABC" with one block
		// gives 12 + 45 = 57, written 39 00 00 00, for a 61-byte packet.
		byte[] packetPrefix = new byte[fieldsLength + 4];
		System.arraycopy(
			makeLittleEndianByteArray_Int(sizeOfDataBlocks + fieldsLength), // length of header fields and datablocks
												0, 																				   packetPrefix, 
                                                                                                   0, 4);
		System.arraycopy(fields, 0, packetPrefix, 4, fieldsLength);

		return packetPrefix;
	}

	/**
	 * Makes a single locationBlock
	 * @param location
	 */
	public byte[] makeLocationBlock(WiaTrackerLocation location) 
	{
		// 45 bytes: 2 type + 4 size + 1 hidden + 1 data type + 7 name + 1 zero + 3 × 8 coordinates
		// + 2 speed + 2 bearing + 1 satellites.
		byte[] result = new byte[2 + 4 + 1 + 1 + BLOCKNAME_POSINFO.getBytes().length + 1 + 8 + 8 + 8 + 2 + 2 + 1];
		int i = 0;
		byte[] tmp = makeByteArray_Short(BLOCKTYPE_STANDARD);
		System.arraycopy(tmp, 0, result, i, tmp.length);
		i += tmp.length;

		// block size
		tmp = makeByteArray_Int(result.length - (2 + 4));
		System.arraycopy(tmp, 0, result, i, tmp.length);
		i += tmp.length;

		// hidden byte
		result[i++] = getHiddenByte();

		// data type
		result[i++] = getDataType();

		// block name
		tmp = BLOCKNAME_POSINFO.getBytes();
		System.arraycopy(tmp, 0, result, i, tmp.length);
		i += tmp.length;

		// 0-value
		result[i++] = 0x00;

		// longitude
		tmp = makeLittleEndianByteArray_Double(location.getLongitude());
		System.arraycopy(tmp, 0, result, i, tmp.length);
		i += tmp.length;

		// latitude
		tmp = makeLittleEndianByteArray_Double(location.getLatitude());
		System.arraycopy(tmp, 0, result, i, tmp.length);
		i += tmp.length;

		// height
		tmp = makeLittleEndianByteArray_Double(location.getAltitude());
		System.arraycopy(tmp, 0, result, i, tmp.length);
		i += tmp.length;

		// speed
		tmp = makeByteArray_Short((short) (location.getSpeed() * 3.6));
		System.arraycopy(tmp, 0, result, i, tmp.length);
		i += tmp.length;

		// bearing
		tmp = makeByteArray_Short((short) location.getBearing());
		System.arraycopy(tmp, 0, result, i, tmp.length);
		i += tmp.length;

		result[i++] = location.getNumberOfSatellites();

		return result;
	}

	/**
	 * This is mainly for logging the message-size.. 
	 * @param s
	 */
	public int calculateBlockSize(StringBuffer s)
	{
		// For example, a 30-character buffer gives 60.
		return s.length() * 2;
	}

	public static void setIdentifier(String id)
	{
		identifier = id;
	}

	public static String getIdentifier()
	{
		return identifier;
	}

	public int calculateMessageFlag()
	{
		// A constant 1, independent of msgFlag and of the locations.
		return FLAG_LOCATION; // 1 = normal data
	}

	public static double makeLittleEndian_double(double x)
	{
		// Swaps the eight bytes of the IEEE bit pattern and reinterprets the swapped bits as a
		// double.
		return Double.longBitsToDouble(makeLittleEndian_Long(Double.doubleToLongBits(x)));
	}

	public static byte[] makeLittleEndianByteArray_Double(double i)
	{
		// The IEEE bits go least significant byte first: 1.0, bits 0x3FF0000000000000, gives 00 00
		// 00 00 00 00 F0 3F.
		return makeLittleEndianByteArray_Long(Double.doubleToLongBits(i));
	}

	public static void main(String[] args)
	{
		byte[] d = makeLittleEndianByteArray_Double(49.1903648);
		System.out.println(d);
	}

	public void setMsgFlag(int msgFlag)
	{
		this.msgFlag = msgFlag;
	}

	public int getMsgFlag()
	{
		return msgFlag;
	}

	@Override
	public String toString()
	{
		// One location gives its log string; zero or several give Object's default text.
		if (locations.size() == 1)
			return locations.elementAt(0).toLogString();
		return super.toString();
	}

	public Vector<WiaTrackerLocation> getLocations()
	{
		// Returns the vector itself, so changes made by a caller alter this message.
		return locations;
	}

	public int getLocationsSize()
	{
		return locations.size();
	}

	public String getSimpleDataBlockForFirstLocation()
	{
		// Needs at least one location, since elementAt(0) throws on an empty vector; the null
		// check covers a stored null element.
		WiaTrackerLocation l = locations.elementAt(0);
		if (l == null)
			return null;
		// The tag follows isSimpleDataFormatEnough, as in getDataBlockForLocation.
		return getDataBlockForLocation(l);
	}

	public String getDataBlockForFirstLocation()
	{
		WiaTrackerLocation l = locations.elementAt(0);
		if (l == null)
			return null;
		return getDataBlockForLocation(l);
	}
	
	public static String getDataBlockForLocation(WiaTrackerLocation l)
	{
		// A simple location gives "#SD#" plus 10 fields plus CRLF; otherwise "#D#" with 16 fields.
		return (l.isSimpleDataFormatEnough() ? "#SD#" : "#D#") + getLocationAsStringBuffer(l).toString() + "\r\n";
	}
	
	public String getBlackboxForAllLocationsAsString()
	{
		// Null, not an empty record, when there is nothing to send.
		if (locations == null || locations.size() == 0)
		{
			return null;
		}
		else
		{
			StringBuffer retVal = new StringBuffer();
			// Locations are joined by '|' after a single tag, so two locations give "#B#A|B\r\n"
			// with no per-location tag.
			retVal.append("#B#");
			
			for (WiaTrackerLocation l : locations)
			{
				retVal.append(getLocationAsStringBuffer(l));
				retVal.append('|');
			}
			// Removes the '|' after the last location; there is always one, because the empty case
			// returned earlier.
			retVal.deleteCharAt(retVal.length()-1);
			retVal.append("\r\n");
			return retVal.toString();
		}
	}
	
	public static StringBuffer getLocationAsStringBuffer(WiaTrackerLocation l)
	{
		StringBuffer sb = new StringBuffer();
		
		// A default location writes ten NA fields, so the field count matches a real fix.
		if (l.isDefaultLocation())
		{
			sb.append("NA");
			sb.append(';');
			sb.append("NA");
			sb.append(';');
			sb.append("NA"); // latitude
			sb.append(';');
			sb.append("NA"); // ns
			sb.append(';');
			sb.append("NA");
			sb.append(';');
			sb.append("NA");
			sb.append(';');
			sb.append("NA");
			sb.append(';');
			sb.append("NA");
			sb.append(';');
			sb.append("NA");
			sb.append(';');
			sb.append("NA");
		}
		else
		{
			Date d = new Date(l.getTime());
			// Date and time of the fix's timestamp, as DDMMYY and HHmmss strings from GPRMCUtil.
			sb.append(GPRMCUtil.getDDMMYYString(d));
			sb.append(';');
			sb.append(GPRMCUtil.getHHmmssString(d));
			sb.append(';');
			sb.append(GPRMCUtil.convertCoordinateToNMEA(l.getLatitude(), true)); // latitude
			sb.append(';');
			sb.append(GPRMCUtil.getLatitudeHemisphere(l.getLatitude())); // ns
			sb.append(';');
			sb.append(GPRMCUtil.convertCoordinateToNMEA(l.getLongitude(), false));
			sb.append(';');
			sb.append(GPRMCUtil.getLongitudeHemisphere(l.getLongitude()));
			sb.append(';');
			// Speed, bearing and altitude are rounded here, unlike the truncation in the binary
			// block: 12.5 × 3.6 gives 45, and a bearing of 271.9 gives 272.
			sb.append(Math.round(l.getSpeed() * 3.6));
			sb.append(';');
			sb.append(Math.round(l.getBearing()));
			sb.append(';');
			sb.append(Math.round(l.getAltitude()));
			sb.append(';');
			sb.append(l.getNumberOfSatellites());
		}
		// The extended form adds six fields: accuracy or NA, NA, NA, an empty field, NA, and the
		// parameter string.
		if (!l.isSimpleDataFormatEnough())
		{
			sb.append(';');
			sb.append(l.hasAccuracy() ? l.getAccuracy() : "NA"); 
			sb.append(';');
			sb.append("NA");
			sb.append(';');
			sb.append("NA");
			sb.append(';');
			// Two separators in a row leave that field empty.
			sb.append(';'); 
			sb.append("NA");
			sb.append(';');
			sb.append(l.getParameterString());             
		}
		return sb;
	}

	public static String constructConfigMessage(String protocolIdentifier, Vector<KeyValuePair> parameters)
	{
		// Concatenating with "" turns a null identifier into the text "null".
		String result = "" + protocolIdentifier;
		result += " CONFIG ";

		// For identifier X with pairs a=1 and b=null, the result is "X CONFIG \na='1',\nb=''"; a
		// null value becomes ''.
		for (KeyValuePair p : parameters)
		{
			result += "\n";
			result += p.getKey();
			result += "='";
			result += (p.getValue() == null ? "" : p.getValue()) + "'";
			result += ",";
		}

		// Drops the comma after the last pair; with no pairs the text stays "X CONFIG ".
		if (result.endsWith(","))
		{
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}

	private byte getDataType()
	{
		return DATATYPE_BINARY;
	}

	private byte getHiddenByte()
	{
		return BYTE_HIDDEN;
	}

	public static byte[] intToByteArray(int value)
	{
		// Big-endian: each shift pair isolates one byte and the cast keeps its low 8 bits, so
		// 0x01020304 gives 01 02 03 04, the same as makeByteArray_Int.
		return new byte[] { (byte) (value >> 24), (byte) (value << 8 >> 24), (byte) (value << 16 >> 24), (byte) (value << 24 >> 24) };
	}

	public static byte[] makeByteArray_Int(int value)
	{
		byte[] b = new byte[4];
		// Masking before the shift keeps each byte; the cast drops any sign-extended upper bits.
		b[0] = (byte) ((value & 0xFF000000) >> 24);
		b[1] = (byte) ((value & 0x00FF0000) >> 16);
		b[2] = (byte) ((value & 0x0000FF00) >> 8);
		b[3] = (byte) (value & 0x000000FF);
		return b;
	}

	public static byte[] makeByteArray_Short(short value)
	{
		byte[] b = new byte[2];
		// The short is sign-extended to an int, and the masks drop those bits: 3003 gives 0B BB.
		b[0] = (byte) ((value & 0x0000FF00) >> 8);
		b[1] = (byte) (value & 0x000000FF);
		return b;
	}

	/**
	 * Returns the int as a byte array, least significant byte first.
	 * @param i
	 */
	public static byte[] makeLittleEndianByteArray_Int(int i)
	{
		byte[] a = new byte[4];
		// Unsigned shifts take the bytes lowest first: 57 gives 39 00 00 00.
		a[0] = (byte) (i);
		a[1] = (byte) (i >>> 8);
		a[2] = (byte) (i >>> 16);
		a[3] = (byte) (i >>> 24);
		return a;
	}

	/**
	 * Returns the long as a byte array, least significant byte first.
	 * @param i
	 */
	public static byte[] makeLittleEndianByteArray_Long(long i)
	{
		byte[] a = new byte[8];
		a[0] = (byte) (i);
		a[1] = (byte) (i >>> 8);
		a[2] = (byte) (i >>> 16);
		a[3] = (byte) (i >>> 24);
		a[4] = (byte) (i >>> 32);
		a[5] = (byte) (i >>> 40);
		a[6] = (byte) (i >>> 48);
		a[7] = (byte) (i >>> 56);
		return a;
	}

	/**
	 * Returns the long with its eight bytes in reverse order, e.g. 0x0102030405060708 becomes
	 * 0x0807060504030201.
	 * @param i
	 */
	public static long makeLittleEndian_Long(long i)
	{
		long result = 0;
		// Each step moves the lowest remaining byte of i into result and shifts the earlier ones
		// up; eight steps reverse all eight bytes.
		result = (result << 8) | (i & 0xffL);
		i = i >>> 8;
		result = (result << 8) | (i & 0xffL);
		i = i >>> 8;
		result = (result << 8) | (i & 0xffL);
		i = i >>> 8;
		result = (result << 8) | (i & 0xffL);
		i = i >>> 8;
		result = (result << 8) | (i & 0xffL);
		i = i >>> 8;
		result = (result << 8) | (i & 0xffL);
		i = i >>> 8;
		result = (result << 8) | (i & 0xffL);
		i = i >>> 8;
		result = (result << 8) | (i & 0xffL);

		return result;
	}
}
