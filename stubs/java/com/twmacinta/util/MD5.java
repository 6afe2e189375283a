/*
 * Stand-in for the fast MD5 library that no registry serves: only the member the glc watchdog
 * calls, handed on to commons-codec.
 */
package com.twmacinta.util;

public class MD5 {
	/** The bytes as lower-case hexadecimal text. */
	public static String asHex(byte[] hash) {
		return org.apache.commons.codec.binary.Hex.encodeHexString(hash);
	}
}
