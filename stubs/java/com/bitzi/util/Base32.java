/*
 * Stand-in for the Base32 helper library that no registry serves. Only the member the licence
 * check calls; the decoding itself is handed on to commons-codec (RFC 4648 alphabet A-Z, 2-7).
 */
package com.bitzi.util;

public class Base32 {
	/** Decodes Base32 text (either case, padding optional) into its bytes. */
	public static byte[] decode(String base32) {
		return new org.apache.commons.codec.binary.Base32().decode(base32.toUpperCase());
	}
}
