/*
 * Turns a byte array into upper-case hex with two digits per byte, and uses that to build random
 * identifiers from a UUID's 16 bytes, giving 32-character strings.
 */
package com.syratec.agentconsole.event;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Common Event utilities  
 */
public final class Five9EventUtils {
	/**
	 * Utility class constructor
	 */
	private Five9EventUtils() {
	}
	
	/**
	 * Creates a random GUID as an upper-case hex string.
	 */
	public static String createGUID() {
		UUID uid = UUID.randomUUID();
		return createGUIDFromBytes(ByteBuffer.allocate(16)
				.putLong(uid.getMostSignificantBits()).putLong(uid.getLeastSignificantBits()).array());
	}

	public static String createGUIDFromBytes(byte[] digested) {
		if (digested == null) {
			return "<null>";
		}
		StringBuilder buf = new StringBuilder();
		for (byte aDigested : digested) {
			// Masking drops sign extension: byte -1 becomes 255 and prints as FF, while 0x0A
			// becomes 10 and is padded to 0A.
			int item = aDigested & 0xFF;
			if (item < 0x10) {
				buf.append('0');
			}
			buf.append(Integer.toHexString(item));
		}
		return buf.toString().toUpperCase();
	}	
}
