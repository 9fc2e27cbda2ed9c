/*
 * Formats bytes as lowercase hex with a space after each byte, three characters per byte; for
 * example {0x0A, 0xFF} gives "0a ff " with a trailing space, and an empty array gives "".
 */
package de.braranex.wiatrack.util;

import java.io.UnsupportedEncodingException;

public class StringUtil {

	final static byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5',
			(byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
			(byte) 'e', (byte) 'f' }; 

	/**
	 * Get a nice Hex representation of a byte array.
	 * 
	 * @param raw byte array
	 * 
	 * @return formatted hex string
	 */

	public static String getHexString(final byte[] raw) {
		byte[] hex = new byte[3 * raw.length];
		int index = 0;
		for (byte element : raw) {
			// Masking turns negative bytes into 0..255 so both nibble indexes stay in range, for
			// example -1 becomes 255, giving "ff".
			int v = element & 0xFF;
			hex[index++] = HEX_CHAR_TABLE[v >>> 4];
			hex[index++] = HEX_CHAR_TABLE[v & 0xF];
			// 0x20 is the ASCII space separating bytes.
			hex[index++] = 0x20;
		}
		String result;

		try {
			result = new String(hex, "ASCII");
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
			result = "Unsupported Encoding: ASCII";
		}
		return result;
	}
}
